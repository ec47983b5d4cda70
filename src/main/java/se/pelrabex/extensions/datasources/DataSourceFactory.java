package se.pelrabex.extensions.datasources;

import java.io.File;
import java.io.IOException;

/**
 * Service creating the data sources of local repositories.
 */
public interface DataSourceFactory {

    /**
     * @param repositoryDir the folder of the local repository
     * @return the data source of the repository in that folder; the
     * repository itself is created with {@link LocalDataSource#create}
     * @throws IOException if the folder can't be used for a repository
     */
    LocalDataSource createLocalDataSource(File repositoryDir) throws IOException;

    /**
     * @return the highest repository database version this factory supports
     */
    int getVersion();
}
