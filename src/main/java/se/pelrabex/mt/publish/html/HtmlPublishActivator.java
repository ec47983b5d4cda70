/*
 * Registers one HTML publish service when the module starts and unregisters it when the module
 * stops, keeping the registration in a field between the two calls.
 */
package se.pelrabex.mt.publish.html;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.publish.PublishService;

/**
 * Starts the HTML publication: registers {@link HtmlPublishService} as a
 * {@link PublishService} with the component name
 * {@value HtmlPublishService#COMPONENT_NAME}.
 */
public class HtmlPublishActivator implements BundleActivator {

    private ServiceRegistration<PublishService> registration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        Hashtable<String, Object> props = new Hashtable<>();
        // The component name is published as a service property, so lookups can filter on it.
        props.put("component.name", HtmlPublishService.COMPONENT_NAME);
        registration = ctx.registerService(PublishService.class, new HtmlPublishService(), props);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        if (registration != null) {
            registration.unregister();
            // Clearing the field makes a second stop call do nothing.
            registration = null;
        }
    }
}
