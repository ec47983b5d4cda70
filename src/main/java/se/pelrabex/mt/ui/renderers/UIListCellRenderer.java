package se.pelrabex.mt.ui.renderers;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The list cell renderer of the modeling tool: a padded label with the
 * Pelrabex selection colors. Subclasses fill in the label for a value in
 * {@link #updateRendererComponent(JLabel, Object)}.
 */
public class UIListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    private static final String HOVER_INDEX = "UIListCellRenderer.hoverIndex";

    private static final Border PADDING = BorderFactory.createEmptyBorder(2, 4, 2, 4);

    /**
     * Creates a renderer.
     */
    public UIListCellRenderer() {
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        trackHover(list);
        if (isSelected) {
            setBackground(UIColorScheme.PELRABEX_SELECTION);
            setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        }
        setBorder(BorderFactory.createCompoundBorder(getBorder(), PADDING));
        updateRendererComponent(this, value);
        return this;
    }

    /**
     * Fills in the label for a value. By default it shows an icon value as
     * icon and any other value as text.
     *
     * @param label the label to update (this renderer)
     * @param value the value of the cell
     */
    public void updateRendererComponent(JLabel label, Object value) {
        if (value instanceof Icon) {
            label.setIcon((Icon) value);
            label.setText("");
        } else {
            label.setIcon(null);
            label.setText(value == null ? "" : value.toString());
        }
    }

    /**
     * Returns whether the mouse is over the given row of the list.
     *
     * @param list the list
     * @param index the row
     * @return true if the mouse is over that row
     */
    protected boolean isHover(JList<?> list, int index) {
        Object hover = list.getClientProperty(HOVER_INDEX);
        return hover instanceof Integer && index >= 0 && (Integer) hover == index;
    }

    /**
     * Makes the list remember which row the mouse is over.
     */
    private static void trackHover(JList<?> list) {
        if (list.getClientProperty(HOVER_INDEX) != null) {
            return;
        }
        list.putClientProperty(HOVER_INDEX, -1);
        MouseAdapter tracker = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0 && !list.getCellBounds(index, index).contains(e.getPoint())) {
                    index = -1;
                }
                setHover(index);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setHover(-1);
            }

            private void setHover(int index) {
                int old = (Integer) list.getClientProperty(HOVER_INDEX);
                if (old != index) {
                    list.putClientProperty(HOVER_INDEX, index);
                    repaintRow(old);
                    repaintRow(index);
                }
            }

            private void repaintRow(int index) {
                Rectangle bounds = index >= 0 ? list.getCellBounds(index, index) : null;
                if (bounds != null) {
                    list.repaint(bounds);
                }
            }
        };
        list.addMouseListener(tracker);
        list.addMouseMotionListener(tracker);
    }
}
