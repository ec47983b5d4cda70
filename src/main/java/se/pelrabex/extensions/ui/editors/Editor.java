package se.pelrabex.extensions.ui.editors;

/**
 * Edits objects (models, symbols, documents, ...) for the user.
 */
public interface Editor {

    /**
     * Starts editing the object the support was created for.
     *
     * @param support the support returned by the editor's factory
     * @param x horizontal screen position to show the editor at, -1 or 0 when
     * there is none
     * @param y vertical screen position to show the editor at, -1 or 0 when
     * there is none
     */
    void startEdit(EditSupport support, int x, int y);
}
