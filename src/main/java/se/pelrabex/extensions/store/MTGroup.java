package se.pelrabex.extensions.store;

/**
 * A group of users in a repository.
 */
public interface MTGroup {

    String getTitle();

    void setTitle(String title);

    /**
     * @return true if this is the group every repository user belongs to
     */
    boolean isRepositoryDefault();

    void addUser(MTUser user);

    void removeUser(MTUser user);

    /**
     * Stores the group and its members.
     */
    void save();

    /**
     * Deletes the group.
     */
    void remove();
}
