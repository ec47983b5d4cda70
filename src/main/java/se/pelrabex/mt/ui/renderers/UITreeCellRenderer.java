package se.pelrabex.mt.ui.renderers;

import javax.swing.tree.DefaultTreeCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The tree cell renderer of the modeling tool, using the Pelrabex selection
 * colors.
 */
public class UITreeCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a renderer.
     */
    public UITreeCellRenderer() {
        setBackgroundSelectionColor(UIColorScheme.PELRABEX_SELECTION);
        setTextSelectionColor(UIColorScheme.PELRABEX_TEXT_COLOR);
        setBorderSelectionColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
    }
}
