/*
 * Keeps one local repository folder and its H2 data source, and lets callers read and write the
 * repository's string properties whether or not the repository is open. withConnection runs each
 * piece of database work on the held connection while open, or on a short-lived connection of its
 * own while closed. open() takes a connection and loads the repository row, the chosen workspace,
 * the first enabled user and the languages, then hands this connection to the store outside the
 * lock; release() drops all of that again. Renaming and moving need a closed repository: they
 * close the data source, change the folder and create a new data source on the result.
 */
package se.pelrabex.mt.store;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.datasources.H2LocalDataSource;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * A connection to a local repository. Its properties can be read and written
 * while it is closed; {@link #open()} keeps a database connection and makes
 * the repository, its current workspace, user and languages those of the
 * store.
 */
class LocalRepositoryConnection implements MTLocalRepositoryConnection, MTConnection {

    private final StoreImpl store;
    private final DataSourceFactory dataSourceFactory;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private H2LocalDataSource dataSource;
    private Connection connection;
    /**
     * -1 means no workspace was chosen; loadWorkspace then takes the first workspace by id and
     * stores that id here.
     */
    private long workspaceID = -1;
    private RepositoryImpl repository;
    private WorkspaceImpl workspace;
    private UserImpl user;
    /**
     * Empty while closed, so getCurrentLanguage returns null then; load replaces it with an
     * unmodifiable list that has the default language first.
     */
    private List<MTLanguage> languages = Collections.emptyList();
    private MTLanguage currentLanguage;

    LocalRepositoryConnection(StoreImpl store, DataSourceFactory dataSourceFactory, File directory)
            throws IOException {
        this.store = store;
        this.dataSourceFactory = dataSourceFactory;
        // Throws IOException when the factory yields anything other than an H2 data source.
        this.dataSource = createDataSource(directory);
    }

    @Override
    public String getStringProperty(String key) {
        // Returns null when no row has the key.
        return withConnection(c -> {
            try (PreparedStatement statement = c.prepareStatement(
                    "SELECT prop_value FROM properties WHERE prop_key = ?")) {
                statement.setString(1, key);
                try (ResultSet result = statement.executeQuery()) {
                    return result.next() ? result.getString(1) : null;
                }
            }
        });
    }

    @Override
    public void setStringProperty(String key, String value) {
        String oldValue = withConnection(c -> {
            // The nested call goes through withConnection again: while open, the monitor is
            // reentrant and the same connection is used; while closed, a second short-lived
            // connection serves the read.
            String old = getStringProperty(key);
            try (PreparedStatement statement = c.prepareStatement(
                    "MERGE INTO properties (prop_key, prop_value) KEY (prop_key) VALUES (?, ?)")) {
                statement.setString(1, key);
                statement.setString(2, value);
                statement.executeUpdate();
            }
            return old;
        });
        // Fired after the database work, outside any lock; PropertyChangeSupport fires nothing
        // when the old and new values are equal and not null.
        changeSupport.firePropertyChange(key, oldValue, value);
    }

    @Override
    public int getIntegerProperty(String key, int defaultValue) {
        // Example: " 7 " gives 7, while "seven" or a missing key gives defaultValue.
        String value = getStringProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ex) {
                // not a number: the default applies
            }
        }
        return defaultValue;
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(property, listener);
    }

    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(property, listener);
    }

    /**
     * @return the name of the repository folder
     */
    @Override
    public synchronized String getName() {
        return dataSource.getDirectory().getName();
    }

    @Override
    public synchronized boolean isOpen() {
        return connection != null;
    }

    /**
     * Opens the repository and makes it the store's open repository. The
     * repository takes the name of its folder.
     */
    @Override
    public void open() {
        // The lock covers connecting and loading, so a second caller waits and then returns early
        // at the check below without calling the store again.
        synchronized (this) {
            if (connection != null) {
                return;
            }
            try {
                connection = dataSource.getConnection();
                load();
            } catch (SQLException | RuntimeException ex) {
                // Any failure of connecting or loading closes the connection and clears partly
                // loaded state before it is rethrown.
                release();
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        }
        // Called outside the lock.
        store.setDataSourceConnection(this);
    }

    @Override
    public boolean isCurrentVersion() {
        // A missing or non-numeric version property counts as 0.
        return getIntegerProperty(H2LocalDataSource.VERSION_PROPERTY, 0) == dataSourceFactory.getVersion();
    }

    @Override
    public synchronized void setWorkspaceID(long workspaceID) {
        // Takes effect only at the next loadWorkspace, in open or updateWorkspace.
        this.workspaceID = workspaceID;
    }

    /**
     * Makes the workspace chosen with {@link #setWorkspaceID(long)} the
     * current one.
     */
    @Override
    public void updateWorkspace() {
        WorkspaceImpl oldWorkspace;
        WorkspaceImpl newWorkspace;
        synchronized (this) {
            if (connection == null) {
                throw new IllegalStateException("The repository " + getName() + " is not open");
            }
            oldWorkspace = workspace;
            try {
                // On failure the exception leaves the workspace field as it was.
                workspace = loadWorkspace(connection);
            } catch (SQLException ex) {
                throw new IllegalStateException(ex.getMessage(), ex);
            }
            newWorkspace = workspace;
        }
        // The store is told outside the lock, and only when the loaded workspace differs from the
        // previous one.
        if (!newWorkspace.equals(oldWorkspace)) {
            store.workspaceChanged(this, oldWorkspace, newWorkspace);
        }
    }

    /**
     * Repositories of older database versions can not be upgraded: this
     * version of the data source knows no older schema.
     */
    @Override
    public void updateToCurrentVersion() {
        int version = getIntegerProperty(H2LocalDataSource.VERSION_PROPERTY, 0);
        if (version != dataSourceFactory.getVersion()) {
            throw new IllegalStateException("The repository " + getName() + " has database version " + version
                    + ", which can not be upgraded to version " + dataSourceFactory.getVersion());
        }
    }

    @Override
    public synchronized H2LocalDataSource getDataSource() {
        return dataSource;
    }

    /**
     * @return the repository folder, which holds the database with the
     * repository's settings
     */
    @Override
    public synchronized File getSettingsDirectory() {
        return dataSource.getDirectory();
    }

    /**
     * Renames the repository folder, and the repository with it. An open
     * repository can not be renamed.
     */
    @Override
    public synchronized boolean renameTo(String name) {
        File oldDirectory = dataSource.getDirectory();
        File newDirectory = new File(oldDirectory.getParentFile(), name);
        // Open repositories, blank names and existing target folders give false without touching
        // anything.
        if (connection != null || name.trim().isEmpty() || newDirectory.exists()) {
            return false;
        }
        // The data source is closed before the folder is renamed, since its database lives in that
        // folder.
        dataSource.close();
        if (!oldDirectory.renameTo(newDirectory)) {
            try {
                // If the folder rename fails, the data source is created again on the old folder;
                // a failure there is only logged.
                dataSource = createDataSource(oldDirectory);
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not reopen " + oldDirectory, ex);
            }
            return false;
        }
        try {
            dataSource = createDataSource(newDirectory);
            // The connection is null here, so the title is written through a short-lived
            // connection of the new data source.
            updateTitle(name);
            return true;
        } catch (IOException | SQLException ex) {
            dataSource.close();
            // If the new data source or the title update fails, the folder is renamed back and
            // reopened, and a reopening failure is attached to the first exception.
            if (newDirectory.renameTo(oldDirectory)) {
                try {
                    dataSource = createDataSource(oldDirectory);
                } catch (IOException ex2) {
                    ex.addSuppressed(ex2);
                }
            }
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not rename " + oldDirectory, ex);
            return false;
        }
    }

    /**
     * Moves the repository folder into another folder.
     *
     * @param destination the folder to move the repository folder into
     */
    @Override
    public synchronized void move(File destination) {
        // Fails while open or when the destination already holds a folder of the same name.
        if (connection != null) {
            throw new IllegalStateException("The repository " + getName() + " is open");
        }
        File oldDirectory = dataSource.getDirectory();
        File newDirectory = new File(destination, oldDirectory.getName());
        if (newDirectory.exists()) {
            throw new IllegalStateException(newDirectory + " already exists");
        }
        dataSource.close();
        try {
            try {
                FileUtil.moveFolder(oldDirectory, newDirectory);
            } catch (IOException ex) {
                try {
                    // After a failed move the data source is created again on the old folder
                    // before the failure is rethrown as UncheckedIOException.
                    dataSource = createDataSource(oldDirectory);
                } catch (IOException ex2) {
                    ex.addSuppressed(ex2);
                }
                throw ex;
            }
            dataSource = createDataSource(newDirectory);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Closes the repository; if it is the store's open repository, the store
     * is disconnected first.
     */
    @Override
    public void close() {
        // When this is the store's open repository, the store is handed null instead of this
        // connection being released here directly.
        if (store.getConnection() == this) {
            store.setDataSourceConnection(null);
        } else {
            release();
        }
    }

    StoreImpl getStore() {
        return store;
    }

    synchronized RepositoryImpl getRepository() {
        return repository;
    }

    synchronized WorkspaceImpl getWorkspace() {
        return workspace;
    }

    synchronized UserImpl getUser() {
        return user;
    }

    synchronized List<MTLanguage> getLanguages() {
        return languages;
    }

    /**
     * @return the language chosen with {@link #setCurrentLanguage}, else the
     * default language of the repository, or null while it is closed
     */
    synchronized MTLanguage getCurrentLanguage() {
        // Example: with languages [sv, en], a current language of fr or null gives sv, the first
        // entry, which load puts first as the default.
        return languages.contains(currentLanguage) ? currentLanguage
                : languages.isEmpty() ? null : languages.get(0);
    }

    synchronized void setCurrentLanguage(MTLanguage language) {
        currentLanguage = language;
    }

    /**
     * Closes the database connection and forgets the loaded repository.
     */
    synchronized void release() {
        if (connection != null) {
            try {
                // A failure to close is ignored, and the fields below are reset even when no
                // connection was held.
                connection.close();
            } catch (SQLException ex) {
                // the connection is gone either way
            }
            connection = null;
        }
        repository = null;
        workspace = null;
        user = null;
        languages = Collections.emptyList();
    }

    /**
     * Runs database work on the open connection, or on a connection of its
     * own while the repository is closed.
     */
    <T> T withConnection(SqlWork<T> work) {
        // While open, the lock is held for the whole work, so it cannot interleave with open,
        // release or another piece of work.
        synchronized (this) {
            if (connection != null) {
                try {
                    return work.run(connection);
                } catch (SQLException ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                }
            }
        }
        // While closed, the work runs outside the lock on its own connection, which
        // try-with-resources closes afterwards.
        try (Connection own = getDataSource().getConnection()) {
            return work.run(own);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private H2LocalDataSource createDataSource(File directory) throws IOException {
        LocalDataSource created = dataSourceFactory.createLocalDataSource(directory);
        // Guards the cast below; every data source this class keeps is an H2LocalDataSource.
        if (!(created instanceof H2LocalDataSource)) {
            throw new IOException("Unsupported data source " + created.getClass().getName());
        }
        return (H2LocalDataSource) created;
    }

    private void load() throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, uuid, title FROM repository ORDER BY id")) {
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new SQLException("The database of " + getName() + " holds no repository");
                }
                repository = new RepositoryImpl(this, result.getLong(1), result.getString(2), result.getString(3));
            }
        }
        // Example: a folder named "Sales" whose row has the title "Old" gets its stored title
        // rewritten to "Sales", so renaming the folder renames the repository.
        if (!getName().equals(repository.getTitle())) {
            updateTitle(getName());
            repository = new RepositoryImpl(this, repository.getID(), repository.getUUID(), getName());
        }
        // Must follow loading the repository, since loadWorkspace reads its id.
        workspace = loadWorkspace(connection);
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, user_name, first_name, last_name, enabled, admin FROM users"
                + " WHERE enabled = TRUE ORDER BY id")) {
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new SQLException("The repository " + getName() + " has no user");
                }
                user = new UserImpl(this, result.getLong(1), result.getString(2), result.getString(3),
                        result.getString(4), result.getBoolean(5), result.getBoolean(6));
            }
        }
        List<MTLanguage> loaded = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, uuid, title, locale, default_language FROM language WHERE repository_id = ?"
                + " ORDER BY default_language DESC, id")) {
            statement.setLong(1, repository.getID());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    loaded.add(new LanguageImpl(result.getLong(1), result.getString(2), result.getString(3),
                            result.getString(4), result.getBoolean(5)));
                }
            }
        }
        languages = Collections.unmodifiableList(loaded);
    }

    /**
     * @return the workspace chosen with {@link #setWorkspaceID(long)}, or the
     * first workspace of the repository
     */
    private WorkspaceImpl loadWorkspace(Connection c) throws SQLException {
        try (PreparedStatement statement = c.prepareStatement(
                "SELECT id, repository_id, title, locked FROM workspace WHERE repository_id = ?"
                + " ORDER BY CASE WHEN id = ? THEN 0 ELSE 1 END, id")) {
            statement.setLong(1, repository.getID());
            statement.setLong(2, workspaceID);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new SQLException("The repository " + getName() + " has no workspace");
                }
                if (workspaceID >= 0 && result.getLong(1) != workspaceID) {
                    throw new SQLException("The repository " + getName() + " has no workspace " + workspaceID);
                }
                // Updates the shared field; both callers, open and updateWorkspace, hold the lock
                // here.
                workspaceID = result.getLong(1);
                return new WorkspaceImpl(this, result.getLong(1), result.getLong(2), result.getString(3),
                        result.getBoolean(4));
            }
        }
    }

    private void updateTitle(String title) throws SQLException {
        withConnectionChecked(c -> {
            // The statement has no WHERE clause, so every repository row gets the title; the
            // update count is ignored.
            try (PreparedStatement statement = c.prepareStatement("UPDATE repository SET title = ?")) {
                statement.setString(1, title);
                return statement.executeUpdate();
            }
        });
    }

    /**
     * Unlike withConnection, SQLException reaches the caller unwrapped, and no lock is taken here;
     * its callers, load and renameTo, already hold it.
     */
    private <T> T withConnectionChecked(SqlWork<T> work) throws SQLException {
        if (connection != null) {
            return work.run(connection);
        }
        try (Connection own = dataSource.getConnection()) {
            return work.run(own);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Work on a database connection.
     */
    interface SqlWork<T> {

        /**
         * Lets lambdas passed to withConnection throw SQLException directly.
         */
        T run(Connection connection) throws SQLException;
    }
}
