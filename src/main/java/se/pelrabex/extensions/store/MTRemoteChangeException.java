package se.pelrabex.extensions.store;

/**
 * Thrown when a model or symbol cannot be stored because another user has
 * locked it or has changed it since it was read.
 */
public class MTRemoteChangeException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Change cause: the local copy is out of date. */
    private static final int OUT_OF_DATE = 0;

    /** Change cause: the data is locked by another user. */
    private static final int LOCKED = 1;

    private final int changeCause;
    private final String userName;
    private final String userFullName;
    private final String dataObjectName;
    private final long dataObjectID;
    private final boolean model;

    /**
     * @param changeCause 0 when the local copy is out of date, 1 when the data
     * is locked by another user
     * @param userName the login name of the other user
     * @param userFullName the full name of the other user
     * @param dataObjectName the title of the model or symbol
     * @param dataObjectID the id of the model or symbol
     * @param model true for a model, false for a symbol
     */
    public MTRemoteChangeException(int changeCause, String userName, String userFullName,
            String dataObjectName, long dataObjectID, boolean model) {
        super(createMessage(changeCause, userName, dataObjectName));
        this.changeCause = changeCause;
        this.userName = userName;
        this.userFullName = userFullName;
        this.dataObjectName = dataObjectName;
        this.dataObjectID = dataObjectID;
        this.model = model;
    }

    private static String createMessage(int changeCause, String userName, String dataObjectName) {
        switch (changeCause) {
            case OUT_OF_DATE:
                return "'" + dataObjectName + "' was changed by " + userName;
            case LOCKED:
                return "'" + dataObjectName + "' is locked by " + userName;
            default:
                return "'" + dataObjectName + "' could not be stored";
        }
    }

    /**
     * @return 0 when the local copy is out of date, 1 when the data is locked
     * by another user; other values for other causes
     */
    public int getChangeCause() {
        return changeCause;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getDataObjectName() {
        return dataObjectName;
    }

    public long getDataObjectID() {
        return dataObjectID;
    }

    /**
     * @return true if the exception concerns a model, false for a symbol
     */
    public boolean isModel() {
        return model;
    }
}
