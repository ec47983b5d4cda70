package se.pelrabex.extensions.store;

/**
 * The lightweight description of a user.
 */
public interface MTUserHeader {

    /**
     * Privileges a user can hold in a repository.
     */
    enum RepositoryPrivilege {
        MANAGE_USERS,
        LANGUAGE_EDIT,
        MANAGE_LISTS,
        MANAGE_LAYERS,
        SNAPSHOT_CREATE,
        SNAPSHOT_LOCK,
        THROW_OUT,
        EXPORT_DATA,
        PUBLISH,
        MANAGE_FIELDS,
        LOCK_PREFIX
    }

    /**
     * Privileges a user can hold on the server.
     */
    enum ServerPrivilege {
        MANAGE_REPOSITORIES,
        ACCEPT_DRAFTS
    }

    String getFullName();

    boolean isAdmin();

    /**
     * @param privileges the privileges to test
     * @return true if the user holds all the privileges in the current
     * repository
     */
    boolean hasPrivileges(RepositoryPrivilege... privileges);
}
