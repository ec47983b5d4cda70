/*
 * Opens a LocalRepositoryConnection on a repository directory for the store. The DataSourceFactory
 * service is looked up in the OSGi bundle context on first use and cached after that. The shell
 * argument is not used.
 */
package se.pelrabex.mt.store;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;

/**
 * Connects to local repositories through the {@link DataSourceFactory}
 * service.
 */
class ConnectionFactoryImpl implements MTConnectionFactory {

    private final BundleContext context;
    private final StoreImpl store;
    /**
     * Stays null until the first successful lookup and is read only through the synchronized
     * accessor.
     */
    private DataSourceFactory dataSourceFactory;

    ConnectionFactoryImpl(BundleContext context, StoreImpl store) {
        this.context = context;
        this.store = store;
    }

    @Override
    public MTLocalRepositoryConnection connectToLocalRepository(Shell shell, File repositoryDir) {
        try {
            return new LocalRepositoryConnection(store, dataSourceFactory(), repositoryDir);
        } catch (IOException ex) {
            // Rethrown unchecked, with the original IOException as the cause.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Synchronized so that concurrent first connections perform one lookup. A failed lookup caches
     * nothing, so the next call tries again.
     */
    private synchronized DataSourceFactory dataSourceFactory() {
        if (dataSourceFactory == null) {
            ServiceReference<DataSourceFactory> reference = context.getServiceReference(DataSourceFactory.class);
            dataSourceFactory = reference == null ? null : context.getService(reference);
            if (dataSourceFactory == null) {
                throw new IllegalStateException("No data source factory is registered");
            }
        }
        return dataSourceFactory;
    }
}
