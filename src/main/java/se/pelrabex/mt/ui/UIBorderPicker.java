package se.pelrabex.mt.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * The line styles offered for borders and edges, and the renderer that
 * shows them in a list or combo box.
 */
public final class UIBorderPicker {

    private static final float[][] DASHES = {
            null,                   // solid
            {4f, 4f},               // dashed
            {1f, 3f},               // dotted
            {10f, 5f},              // long dashes
            {10f, 4f, 1f, 4f},      // dash dot
            {10f, 4f, 1f, 4f, 1f, 4f} // dash dot dot
    };

    private UIBorderPicker() {
    }

    /**
     * Creates the predefined line styles, solid first. Each is a stroke of
     * width 1 with round caps and joins; only the dash pattern differs.
     */
    public static BasicStroke[] createPredefinedStrokesList() {
        BasicStroke[] strokes = new BasicStroke[DASHES.length];
        for (int i = 0; i < DASHES.length; i++) {
            float[] dash = DASHES[i] == null ? null : DASHES[i].clone();
            strokes[i] = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, dash, 0f);
        }
        return strokes;
    }

    /**
     * Renders a {@link BasicStroke} as a horizontal sample line.
     */
    public static class StrokeRenderer extends JComponent implements ListCellRenderer<Object> {

        private static final int SAMPLE_WIDTH = 2;

        private BasicStroke stroke;

        public StrokeRenderer() {
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            stroke = value instanceof BasicStroke ? (BasicStroke) value : null;
            boolean selected = isSelected && index >= 0;
            setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            setForeground(selected ? list.getSelectionForeground() : list.getForeground());
            setEnabled(list.isEnabled());
            return this;
        }

        @Override
        public Dimension getPreferredSize() {
            return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(80, 18);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                if (isOpaque()) {
                    g2.setColor(getBackground());
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
                if (stroke == null) {
                    return;
                }
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color fg = isEnabled() ? getForeground() : UIManager.getColor("Label.disabledForeground");
                g2.setColor(fg != null ? fg : Color.GRAY);
                // Show the dash pattern at a visible width; the pattern scales with it.
                float[] dash = stroke.getDashArray();
                if (dash != null) {
                    dash = dash.clone();
                    for (int i = 0; i < dash.length; i++) {
                        dash[i] *= SAMPLE_WIDTH;
                    }
                }
                g2.setStroke(new BasicStroke(SAMPLE_WIDTH, stroke.getEndCap(), stroke.getLineJoin(),
                        stroke.getMiterLimit(), dash, 0f));
                int left = getInsets().left + SAMPLE_WIDTH;
                int right = getWidth() - getInsets().right - SAMPLE_WIDTH;
                int y = getHeight() / 2;
                g2.drawLine(left, y, right, y);
            } finally {
                g2.dispose();
            }
        }
    }
}
