package se.pelrabex.extensions.store;

/**
 * Whether a loaded model may be changed by the current user.
 */
public interface MTEditState {

    boolean isEditable();
}
