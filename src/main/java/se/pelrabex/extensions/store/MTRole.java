package se.pelrabex.extensions.store;

/**
 * A role in a repository: a set of privileges given to its users.
 */
public interface MTRole {

    String getTitle();

    void setTitle(String title);

    /**
     * @param privileges the privileges to test
     * @return true if the role holds all the privileges
     */
    boolean hasPrivileges(MTUserHeader.RepositoryPrivilege... privileges);

    void addPrivilege(MTUserHeader.RepositoryPrivilege privilege);

    void addUser(MTUser user);

    void removeUser(MTUser user);

    /**
     * Stores the role, its privileges and its users.
     */
    void save();

    /**
     * Deletes the role.
     */
    void remove();
}
