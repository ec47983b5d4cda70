package se.pelrabex.extensions.store;

import java.util.Collection;

/**
 * A prepared revision change (create, change or lock a revision) of a model or
 * symbol and the models it affects.
 */
public interface MTRevisionOperation {

    /**
     * @return true if the locks needed for the operation were acquired
     */
    boolean hasLocks();

    /**
     * @return the models the operation affects
     */
    Collection<MTModel> getModels();

    /**
     * Performs the operation and releases its locks.
     *
     * @param message the message recorded in the revision log
     */
    void performOperation(String message);
}
