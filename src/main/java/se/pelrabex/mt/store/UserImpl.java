/*
 * Holds one row of the users table, built by find from query rows and written back by save, with
 * the privilege rows kept apart in a map keyed by repository id. The map stays null until
 * privileges() first reads it; the privilege methods then work on its sets, and save rewrites
 * every privilege row of the user from it. Setters and readers of the row fields share this
 * object's lock, and all SQL runs inside callbacks given to connection.withConnection.
 */
package se.pelrabex.mt.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;

/**
 * A user of a local repository, as stored in its {@code users} row, with the
 * privileges granted in its {@code user_privilege} rows. An administrator
 * holds every privilege; local users log in without a password.
 */
class UserImpl implements MTUser {

    private final LocalRepositoryConnection connection;
    /**
     * Zero until the first save inserts the row; save then keeps the generated id here and uses it
     * for the privilege rows.
     */
    private long id;
    private final String userName;
    private String firstName;
    private String lastName;
    private boolean enabled;
    private boolean admin;
    /** The granted privileges by repository id; read on first use, stored by save. */
    private Map<Long, Set<RepositoryPrivilege>> privileges;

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
        // The two names are joined with a space and trimmed, so first "Ann" and last null gives
        // "Ann", and both null gives "" and falls back to the user name.
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return name.isEmpty() ? userName : name;
    }

    @Override
    public synchronized boolean isAdmin() {
        return admin;
    }

    @Override
    public synchronized boolean hasPrivileges(RepositoryPrivilege... privileges) {
        // Answers from the admin flag alone: a non-admin asking for any privilege gets false
        // whatever rows are stored, since only the two-argument overload reads them.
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

    /**
     * Local users log in without a password, so none is kept.
     */
    @Override
    public void setPassword(char[] password) {
    }

    @Override
    public boolean hasPrivileges(MTRepository repository, RepositoryPrivilege privilege) {
        synchronized (this) {
            // Admins return here before privileges() runs, so asking an admin never reads the
            // privilege rows.
            if (admin) {
                return true;
            }
        }
        return privileges(repository).contains(privilege);
    }

    @Override
    public void addPrivilege(ServerPrivilege privilege) {
        throw new UnsupportedOperationException("Local repositories have no server privileges");
    }

    @Override
    public void addPrivilege(MTRepository repository, RepositoryPrivilege privilege) {
        // The set comes from the shared map, created empty for a repository without rows, so the
        // added privilege is what save writes; nothing reaches the database before save.
        Set<RepositoryPrivilege> granted = privileges(repository);
        synchronized (this) {
            granted.add(privilege);
        }
    }

    @Override
    public void removePrivilege(MTRepository repository, RepositoryPrivilege privilege) {
        // Removing from an empty or freshly created set does nothing; the row disappears only when
        // save rewrites the privileges.
        Set<RepositoryPrivilege> granted = privileges(repository);
        synchronized (this) {
            granted.remove(privilege);
        }
    }

    /**
     * Stores the user, a new user as a new row, and the privileges granted
     * and removed since they were read.
     */
    @Override
    public void save() {
        connection.withConnection(c -> {
            synchronized (this) {
                // The insert must come before the privilege rows, since they are written under the
                // id it returns.
                if (id == 0) {
                    id = Rows.insert(c, "INSERT INTO users (user_name, first_name, last_name, enabled, admin)"
                            + " VALUES (?, ?, ?, ?, ?)", userName, firstName, lastName, enabled, admin);
                } else {
                    Rows.update(c, "UPDATE users SET first_name = ?, last_name = ?, enabled = ?, admin = ?"
                            + " WHERE id = ?", firstName, lastName, enabled, admin, id);
                }
                // Null means no privilege was read or changed through this object, so the stored
                // rows are left as they are; otherwise all rows of the user are deleted and each
                // granted privilege inserted by enum name, which privileges() reads back with
                // valueOf.
                if (privileges != null) {
                    Rows.update(c, "DELETE FROM user_privilege WHERE user_id = ?", id);
                    for (Map.Entry<Long, Set<RepositoryPrivilege>> granted : privileges.entrySet()) {
                        for (RepositoryPrivilege privilege : granted.getValue()) {
                            Rows.update(c, "INSERT INTO user_privilege (user_id, repository_id, privilege)"
                                    + " VALUES (?, ?, ?)", id, granted.getKey(), privilege.name());
                        }
                    }
                }
            }
            // The callback must return a value; save has none to give.
            return null;
        });
    }

    @Override
    public void remove() {
        connection.withConnection(c -> {
            // Deletes only the users row by id; the fields, id included, stay as they were.
            try (PreparedStatement statement = c.prepareStatement("DELETE FROM users WHERE id = ?")) {
                statement.setLong(1, id);
                return statement.executeUpdate();
            }
        });
    }

    /**
     * @param where the condition of the {@code users} rows, with a parameter
     * for each value, or ""
     * @return the users of the rows, in the order they were created in
     */
    static List<MTUser> find(LocalRepositoryConnection connection, String where, Object... values) {
        return connection.withConnection(c -> {
            List<MTUser> users = new ArrayList<>();
            // The where text is pasted verbatim between the table name and ORDER BY, so it must
            // start with WHERE when given, and its values bind in order from parameter 1, as in
            // find(connection, "WHERE user_name = ?", "ann").
            try (PreparedStatement statement = c.prepareStatement("SELECT id, user_name, first_name, last_name,"
                    + " enabled, admin FROM users " + where + " ORDER BY id")) {
                for (int i = 0; i < values.length; i++) {
                    statement.setObject(i + 1, values[i]);
                }
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        users.add(new UserImpl(connection, result.getLong(1), result.getString(2),
                                result.getString(3), result.getString(4), result.getBoolean(5), result.getBoolean(6)));
                    }
                }
            }
            return users;
        });
    }

    /**
     * @return the privileges granted in the repository, which the caller
     * changes while holding the lock of this user
     */
    private Set<RepositoryPrivilege> privileges(MTRepository repository) {
        return connection.withConnection(c -> {
            synchronized (this) {
                // All repositories' rows are read once per object; later calls reuse the map and
                // don't see rows changed elsewhere.
                if (privileges == null) {
                    privileges = new HashMap<>();
                    try (PreparedStatement statement = c.prepareStatement(
                            "SELECT repository_id, privilege FROM user_privilege WHERE user_id = ?")) {
                        statement.setLong(1, id);
                        try (ResultSet result = statement.executeQuery()) {
                            while (result.next()) {
                                // Rows are grouped by repository id into EnumSets; a stored name
                                // that is no RepositoryPrivilege constant makes valueOf throw
                                // IllegalArgumentException.
                                privileges.computeIfAbsent(result.getLong(1),
                                        r -> EnumSet.noneOf(RepositoryPrivilege.class))
                                        .add(RepositoryPrivilege.valueOf(result.getString(2)));
                            }
                        }
                    }
                }
                // A repository with no rows gets an empty set put into the map, so callers that
                // add to the returned set change what save writes.
                return privileges.computeIfAbsent(repository.getID(), r -> EnumSet.noneOf(RepositoryPrivilege.class));
            }
        });
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on the user name alone, matching hashCode, so two objects for the same
        // row with different unsaved edits are equal.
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
