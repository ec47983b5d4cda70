package se.pelrabex.mt.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown by the server when a model or symbol has been changed by another user
 * since the client read it.
 */
public class OutOfDateException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String userID;
    private final String userFullName;
    private final long id;
    private final boolean model;
    private final Map<Long, String> objectNames;

    /**
     * @param userID the login name of the user who made the change
     * @param userFullName the full name of that user
     * @param id the id of the model or symbol
     * @param model true for a model, false for a symbol
     * @param objectNames the title of the model or symbol by language id
     */
    public OutOfDateException(String userID, String userFullName, long id, boolean model,
            Map<Long, String> objectNames) {
        super((model ? "Model " : "Symbol ") + id + " was changed by " + userID);
        this.userID = userID;
        this.userFullName = userFullName;
        this.id = id;
        this.model = model;
        this.objectNames = new HashMap<>(objectNames);
    }

    /**
     * @param languageID the id of a language
     * @return the title of the model or symbol in the language, or null
     */
    public String getObjectName(long languageID) {
        return objectNames.get(languageID);
    }

    /**
     * @return the login name of the user who made the change
     */
    public String getUserID() {
        return userID;
    }

    public String getUserFullName() {
        return userFullName;
    }

    /**
     * @return the id of the model or symbol
     */
    public long getId() {
        return id;
    }

    /**
     * @return true for a model, false for a symbol
     */
    public boolean isModel() {
        return model;
    }
}
