package se.pelrabex.mt.server;

import java.util.Map;

/**
 * Thrown by the server when a model or symbol is locked by another user.
 */
public class LockException extends ServerObjectException {

    private static final long serialVersionUID = 1L;

    /**
     * @param userID the login name of the user holding the lock
     * @param userFullName the full name of that user
     * @param id the id of the model or symbol
     * @param model true for a model, false for a symbol
     * @param objectNames the title of the model or symbol by language id
     */
    public LockException(String userID, String userFullName, long id, boolean model,
            Map<Long, String> objectNames) {
        super((model ? "Model " : "Symbol ") + id + " is locked by " + userID,
                userID, userFullName, id, model, objectNames);
    }
}
