/*
 * Renders table cells as DefaultTableCellRenderer does, then applies the selection colors to
 * selected cells and pads the border on both sides.
 */
package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The table cell renderer of the modeling tool: a padded label with the
 * Pelrabex selection colors.
 */
public class UITableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    private static final Border PADDING = BorderFactory.createEmptyBorder(0, 3, 0, 3);

    /**
     * Creates a renderer.
     */
    public UITableCellRenderer() {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Unselected cells keep the colors the superclass chose; it sets them again on each call,
        // so the selected colors do not carry over to the next cell.
        if (isSelected) {
            setBackground(UIColorScheme.PELRABEX_SELECTION);
            setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        }
        // The superclass sets a fresh focus or no-focus border on each call, so the padding is
        // wrapped around it only once instead of nesting.
        setBorder(BorderFactory.createCompoundBorder(getBorder(), PADDING));
        return this;
    }
}
