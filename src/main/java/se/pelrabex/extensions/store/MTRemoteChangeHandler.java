package se.pelrabex.extensions.store;

/**
 * Receives the exceptions of background saves and removals.
 */
public interface MTRemoteChangeHandler {

    /**
     * Called when a change could not be stored because of another user.
     *
     * @param ex the exception
     */
    void remoteChangeException(MTRemoteChangeException ex);
}
