package se.pelrabex.extensions.ui.editors;

import java.util.function.Consumer;

/**
 * What an {@link EditorFactory} offers for one object in one context: whether
 * it can edit it, and the hook run when the edit is saved.
 */
public interface EditSupport {

    /**
     * @return true if the factory's editor can edit the object
     */
    boolean isSupporting();

    /**
     * @param onSave called when the editor has saved its changes, may be null
     */
    void setOnSave(Consumer onSave);
}
