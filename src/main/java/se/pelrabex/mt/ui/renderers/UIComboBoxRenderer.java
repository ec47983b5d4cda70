package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Renderer for combo boxes: a padded label with the Pelrabex selection
 * colors, filled in for each value by {@link #updateRendererComponent}.
 */
public abstract class UIComboBoxRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    private static final Border PADDING = BorderFactory.createEmptyBorder(1, 3, 1, 3);

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (isSelected && index >= 0) {
            setBackground(UIColorScheme.PELRABEX_SELECTION);
            setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        }
        setBorder(BorderFactory.createCompoundBorder(getBorder(), PADDING));
        updateRendererComponent(this, value);
        return this;
    }

    /**
     * Fills in the label for a value of the combo box.
     *
     * @param label the label to update (this renderer)
     * @param value the value, null for an empty combo box
     */
    public abstract void updateRendererComponent(JLabel label, Object value);
}
