/*
 * Registers one H2DataSourceFactory as the DataSourceFactory service when the bundle starts and
 * withdraws it when the bundle stops.
 */
package se.pelrabex.mt.datasources;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.datasources.DataSourceFactory;

/**
 * Starts the data sources module: registers the {@link DataSourceFactory}
 * service for local repositories.
 */
public class DataSourcesActivator implements BundleActivator {

    private ServiceRegistration<DataSourceFactory> registration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        registration = ctx.registerService(DataSourceFactory.class, new H2DataSourceFactory(), null);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        // A stop without a successful start finds null here. Resetting to null afterwards makes a
        // second stop do nothing.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
