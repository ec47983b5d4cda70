/*
 * Publishes one DefaultEdgeRouter as an OSGi EdgeRouter service when the bundle starts and
 * withdraws it when the bundle stops; the registration handle is the only state kept between the
 * two calls.
 */
package se.pelrabex.mt.router;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * Starts the router module: registers the {@link DefaultEdgeRouter} as an
 * {@link EdgeRouter} service.
 */
public class RouterActivator implements BundleActivator {

    private ServiceRegistration<EdgeRouter> registration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        registration = ctx.registerService(EdgeRouter.class, new DefaultEdgeRouter(), null);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        if (registration != null) {
            // Cleared so that a repeated stop does nothing.
            registration.unregister();
            registration = null;
        }
    }
}
