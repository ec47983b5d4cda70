/*
 * On start, registers a new ReportPublishService as a PublishService with its component name under
 * component.name. On stop, unregisters it and clears the handle.
 */
package se.pelrabex.mt.publish.report;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.publish.PublishService;

/**
 * Starts the report publication: registers {@link ReportPublishService} as a
 * {@link PublishService} with the component name
 * {@value ReportPublishService#COMPONENT_NAME}.
 */
public class ReportPublishActivator implements BundleActivator {

    private ServiceRegistration<PublishService> registration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("component.name", ReportPublishService.COMPONENT_NAME);
        registration = ctx.registerService(PublishService.class, new ReportPublishService(), props);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        // The null check lets stop run without a registration and makes a repeated stop do
        // nothing.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
