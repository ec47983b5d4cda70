package se.pelrabex.extender.publish.profile;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.publish.PublishProfileLocatorService;

/**
 * OSGi Activator that registers a PublishProfileLocatorService.
 */
public class RepositoryPublishProfileLocatorActivator implements BundleActivator {

    /**
     * Called by framework when bundle is started. Registers a new
     * RepositoryPublishProfileLocatorService.
     *
     * @param ctx Bundle context.
     * @throws Exception the framework will NOT stop if this method generates an
     * exception.
     */
    @Override
    public void start(BundleContext ctx) throws Exception {
        // The registration is not kept. The framework unregisters the services of a stopped
        // bundle, so stop() needs no matching call. No service properties are set.
        ctx.registerService(PublishProfileLocatorService.class.getName(), new RepositoryPublishProfileLocatorServiceImpl(), null);
    }

    /**
     * Called by framework when bundle is stopped.
     *
     * @param ctx Bundle context.
     * @throws Exception the framework will NOT stop even if this method
     * generates an exception.
     */
    @Override
    public void stop(BundleContext ctx) throws Exception {
    }

}
