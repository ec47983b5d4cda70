package se.pelrabex.extensions.datasources;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * The data source of a local repository, a database kept in a folder of its
 * own.
 */
public interface LocalDataSource {

    /**
     * Creates the repository database.
     *
     * @param name the name of the repository
     * @param configXml the repository configuration, see
     * {@code se.pelrabex.config.repository.RepositoryConfigurationFactory}
     * @param colorProfile the colour profile to use, or null for none
     * @param user the user name of the repository's first user
     * @param firstName the first name of that user
     * @param lastName the last name of that user
     * @throws SQLException if the database can't be created
     * @throws IOException if the configuration or colour profile can't be read
     */
    void create(String name, String configXml, File colorProfile, String user, String firstName, String lastName)
            throws SQLException, IOException;

    /**
     * @return the folder of the repository
     */
    File getDirectory();
}
