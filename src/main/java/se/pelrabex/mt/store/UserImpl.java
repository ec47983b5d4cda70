package se.pelrabex.mt.store;

import java.sql.PreparedStatement;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;

/**
 * A user of a local repository, as stored in its {@code users} row. An
 * administrator holds every privilege; privileges are not granted one by one
 * in local repositories, and local users log in without a password.
 */
class UserImpl implements MTUser {

    private final LocalRepositoryConnection connection;
    private final long id;
    private final String userName;
    private String firstName;
    private String lastName;
    private boolean enabled;
    private boolean admin;

    UserImpl(LocalRepositoryConnection connection, long id, String userName, String firstName, String lastName,
            boolean enabled, boolean admin) {
        this.connection = connection;
        this.id = id;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.enabled = enabled;
        this.admin = admin;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * @return first and last name, or the user name when the user has
     * neither
     */
    @Override
    public synchronized String getFullName() {
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return name.isEmpty() ? userName : name;
    }

    @Override
    public synchronized boolean isAdmin() {
        return admin;
    }

    @Override
    public synchronized boolean hasPrivileges(RepositoryPrivilege... privileges) {
        return admin || privileges.length == 0;
    }

    @Override
    public synchronized boolean isEnabled() {
        return enabled;
    }

    @Override
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public synchronized void setAdmin(boolean admin) {
        this.admin = admin;
    }

    @Override
    public synchronized void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public synchronized void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void setPassword(char[] password) {
        throw new UnsupportedOperationException("Local repository users have no password");
    }

    @Override
    public synchronized boolean hasPrivileges(MTRepository repository, RepositoryPrivilege privilege) {
        return admin;
    }

    @Override
    public void addPrivilege(ServerPrivilege privilege) {
        throw new UnsupportedOperationException("Local repositories have no server privileges");
    }

    @Override
    public void addPrivilege(MTRepository repository, RepositoryPrivilege privilege) {
        throw new UnsupportedOperationException("Privileges are not granted one by one in local repositories");
    }

    @Override
    public void save() {
        connection.withConnection(c -> {
            try (PreparedStatement statement = c.prepareStatement(
                    "UPDATE users SET first_name = ?, last_name = ?, enabled = ?, admin = ? WHERE id = ?")) {
                synchronized (this) {
                    statement.setString(1, firstName);
                    statement.setString(2, lastName);
                    statement.setBoolean(3, enabled);
                    statement.setBoolean(4, admin);
                }
                statement.setLong(5, id);
                return statement.executeUpdate();
            }
        });
    }

    @Override
    public void remove() {
        connection.withConnection(c -> {
            try (PreparedStatement statement = c.prepareStatement("DELETE FROM users WHERE id = ?")) {
                statement.setLong(1, id);
                return statement.executeUpdate();
            }
        });
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UserImpl && ((UserImpl) obj).userName.equals(userName);
    }

    @Override
    public int hashCode() {
        return userName.hashCode();
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
