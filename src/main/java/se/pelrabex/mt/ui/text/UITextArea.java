package se.pelrabex.mt.ui.text;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextArea;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A text area that shows a placeholder text while it is empty.
 */
public class UITextArea extends JTextArea {

    private static final long serialVersionUID = 1L;

    private String placeholder;

    /**
     * Creates an empty text area.
     */
    public UITextArea() {
    }

    /**
     * Sets the text shown, grayed out, while the text area is empty.
     *
     * @param text the placeholder, or null for none
     */
    public void setPlaceholder(String text) {
        this.placeholder = text;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (placeholder == null || placeholder.isEmpty() || getDocument().getLength() > 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(getFont());
            g2.setColor(UIColorScheme.PELRABEX_GRAY_LIGHT.darker());
            Insets insets = getInsets();
            int lineHeight = g2.getFontMetrics().getHeight();
            int y = insets.top + g2.getFontMetrics().getAscent();
            for (String line : placeholder.split("\n")) {
                g2.drawString(line, insets.left, y);
                y += lineHeight;
            }
        } finally {
            g2.dispose();
        }
    }
}
