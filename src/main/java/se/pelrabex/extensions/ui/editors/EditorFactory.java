package se.pelrabex.extensions.ui.editors;

/**
 * Service providing editors for the objects it supports.
 */
public interface EditorFactory {

    /**
     * @param toEdit the object to edit
     * @param context what to edit, for example "description", "attributes"
     * or "documents"; "" or null for the default
     * @return the support for the object in the context, never null; its
     * {@link EditSupport#isSupporting()} tells whether the factory can edit it
     */
    EditSupport getSupport(Object toEdit, String context);

    /**
     * @param support a support returned by {@link #getSupport(Object, String)}
     * @return the editor to start with the support
     */
    Editor getEditor(EditSupport support);
}
