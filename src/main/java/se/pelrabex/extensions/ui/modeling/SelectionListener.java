package se.pelrabex.extensions.ui.modeling;

/**
 * Service that is told when the selection in the modeling view changes.
 */
public interface SelectionListener {

    /**
     * @param selection the new selection, or null when no model page is
     * selected
     */
    void selectionChanged(Selection selection);
}
