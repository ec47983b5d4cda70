package se.pelrabex.extensions.store;

/**
 * A user of the server or of a local repository.
 */
public interface MTUser extends MTUserHeader {

    /**
     * @return the name the user logs in with
     */
    String getUserName();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void setAdmin(boolean admin);

    void setFirstName(String firstName);

    void setLastName(String lastName);

    void setPassword(char[] password);

    /**
     * @param repository the repository
     * @param privilege the privilege to test
     * @return true if the user holds the privilege in the repository
     */
    boolean hasPrivileges(MTRepository repository, RepositoryPrivilege privilege);

    void addPrivilege(ServerPrivilege privilege);

    void addPrivilege(MTRepository repository, RepositoryPrivilege privilege);

    void removePrivilege(MTRepository repository, RepositoryPrivilege privilege);

    /**
     * Stores the user.
     */
    void save();

    /**
     * Deletes the user.
     */
    void remove();
}
