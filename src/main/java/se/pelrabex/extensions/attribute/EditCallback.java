package se.pelrabex.extensions.attribute;

/**
 * Callback through which an {@link AttributeEditor} reports the state of
 * an edit to its host.
 */
public interface EditCallback {

    /**
     * The user started editing.
     */
    void started();

    /**
     * The user finished editing; the value has been set on the edit.
     */
    void stopped();

    /**
     * The user cancelled editing.
     */
    void cancelled();
}
