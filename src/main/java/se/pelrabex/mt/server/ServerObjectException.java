package se.pelrabex.mt.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown by the server when another user stands in the way of a change to a
 * model or symbol: the user holds its lock or has changed it.
 */
public abstract class ServerObjectException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String userID;
    private final String userFullName;
    private final long id;
    private final boolean model;
    private final Map<Long, String> objectNames;

    /**
     * @param message the message of the exception
     * @param userID the login name of the other user
     * @param userFullName the full name of that user
     * @param id the id of the model or symbol
     * @param model true for a model, false for a symbol
     * @param objectNames the title of the model or symbol by language id
     */
    protected ServerObjectException(String message, String userID, String userFullName, long id,
            boolean model, Map<Long, String> objectNames) {
        super(message);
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
     * @return the login name of the other user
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
