package se.pelrabex.extensions.store.connection;

import java.io.File;

import se.pelrabex.extensions.datasources.LocalDataSource;

/**
 * A connection to a repository kept in a local folder.
 */
public interface MTLocalRepositoryConnection extends MTRepositoryConnection {

    /**
     * Upgrades the repository database to the current version.
     */
    void updateToCurrentVersion();

    /**
     * @return the database of the repository
     */
    LocalDataSource getDataSource();

    /**
     * @return the folder holding the repository settings
     */
    File getSettingsDirectory();

    /**
     * @param name the new repository name
     * @return false if the repository could not be renamed
     */
    boolean renameTo(String name);

    /**
     * Moves the repository folder.
     *
     * @param destination the new folder
     */
    void move(File destination);
}
