package se.pelrabex.mt.datasources;

import java.io.File;
import java.io.IOException;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;

/**
 * Creates the data sources of local repositories, each an H2 database in a
 * folder of its own.
 */
public class H2DataSourceFactory implements DataSourceFactory {

    @Override
    public LocalDataSource createLocalDataSource(File repositoryDir) throws IOException {
        return new H2LocalDataSource(repositoryDir);
    }

    @Override
    public int getVersion() {
        return H2LocalDataSource.DATABASE_VERSION;
    }
}
