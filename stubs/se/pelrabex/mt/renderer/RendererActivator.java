/*
 * Stands in for the bundle activator of the 2c8 Modeling Tool maker's
 * renderer, for running the program on this machine. It registers the plain
 * stand-in renderer service under RendererService and takes it away on stop.
 */
package se.pelrabex.mt.renderer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.renderer.RendererService;

public class RendererActivator implements BundleActivator {

    private ServiceRegistration<RendererService> registration;

    @Override
    public void start(BundleContext context) {
        registration = context.registerService(RendererService.class, new StandInRendererService(), null);
    }

    @Override
    public void stop(BundleContext context) {
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
