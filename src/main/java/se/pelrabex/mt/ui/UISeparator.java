/*
 * Draws a titled separator: the title in the bold label font at the left, then a horizontal line
 * through the vertical centre that fills the remaining width. Preferred and minimum size are
 * derived from the title's width, so a layout keeps the whole title visible. Colours come from the
 * look and feel's label and separator defaults, with grey fallbacks.
 */
package se.pelrabex.mt.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A separator with a title: the bold title, followed by a line that fills
 * the rest of the width.
 */
public class UISeparator extends JComponent {

    /**
     * Space between title and line; it is counted twice in the preferred width.
     */
    private static final int GAP = 6;

    private final String title;

    public UISeparator(String title) {
        // A null title becomes empty, so stringWidth and isEmpty below never see null.
        this.title = title == null ? "" : title;
        Font font = UIManager.getFont("Label.font");
        if (font != null) {
            setFont(font.deriveFont(Font.BOLD));
        }
        Color fg = UIManager.getColor("Label.foreground");
        setForeground(fg != null ? fg : Color.DARK_GRAY);
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        FontMetrics fm = getFontMetrics(getFont());
        Insets in = getInsets();
        // Example: a title 50 pixels wide gives 50 + 12 + 20 = 82 plus insets, leaving at least 20
        // pixels of line.
        return new Dimension(fm.stringWidth(title) + 2 * GAP + 20 + in.left + in.right,
                fm.getHeight() + in.top + in.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
        return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing on a copy keeps the hints, font and colour from leaking into the caller's
        // Graphics; the finally block disposes it.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Insets in = getInsets();
            int w = getWidth() - in.left - in.right;
            int h = getHeight() - in.top - in.bottom;
            FontMetrics fm = g2.getFontMetrics(getFont());
            // Centres the text vertically: h = 30, font height 16 and ascent 12 give a baseline of
            // top + 7 + 12 = 19.
            int baseline = in.top + (h - fm.getHeight()) / 2 + fm.getAscent();
            g2.setFont(getFont());
            g2.setColor(getForeground());
            g2.drawString(title, in.left, baseline);
            // With an empty title no gap is added, so the line starts at the left inset.
            int lineX = in.left + fm.stringWidth(title) + (title.isEmpty() ? 0 : GAP);
            int lineY = in.top + h / 2;
            Color line = UIManager.getColor("Separator.foreground");
            g2.setColor(line != null ? line : Color.LIGHT_GRAY);
            // When the title already fills the width, no line is drawn.
            if (lineX < in.left + w) {
                g2.drawLine(lineX, lineY, in.left + w - 1, lineY);
            }
        } finally {
            g2.dispose();
        }
    }
}
