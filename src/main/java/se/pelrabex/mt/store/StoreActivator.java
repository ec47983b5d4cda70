/*
 * On bundle start, creates one StoreImpl and registers it as the MTStore service, then registers a
 * ConnectionFactoryImpl, built from the bundle context and that same store instance, as the
 * MTConnectionFactory service. Stop unregisters both registrations.
 */
package se.pelrabex.mt.store;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;

/**
 * Starts the store module: registers the {@link MTStore} service and the
 * {@link MTConnectionFactory} that connects to local repositories.
 */
public class StoreActivator implements BundleActivator {

    private ServiceRegistration<MTStore> storeRegistration;
    private ServiceRegistration<MTConnectionFactory> factoryRegistration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        StoreImpl store = new StoreImpl();
        storeRegistration = ctx.registerService(MTStore.class, store, null);
        factoryRegistration = ctx.registerService(MTConnectionFactory.class, new ConnectionFactoryImpl(ctx, store),
                null);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        // The factory is unregistered before the store, the reverse of start. The null checks and
        // cleared fields make a repeated stop, or a stop after a start that failed before
        // registering, skip what was never registered.
        if (factoryRegistration != null) {
            factoryRegistration.unregister();
            factoryRegistration = null;
        }
        if (storeRegistration != null) {
            storeRegistration.unregister();
            storeRegistration = null;
        }
    }
}
