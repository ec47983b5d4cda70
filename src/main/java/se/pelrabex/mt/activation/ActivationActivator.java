/*
 * Registers one DemoActivation when the bundle starts, under both the Activation and the
 * ManagedService interfaces and with the DemoActivation service PID, and unregisters it when the
 * bundle stops.
 */
package se.pelrabex.mt.activation;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

import se.pelrabex.extensions.activation.Activation;

/**
 * Starts the activation module: registers the {@link Activation} service,
 * which is also the managed service of the activation's configuration.
 */
public class ActivationActivator implements BundleActivator {

    private ServiceRegistration<?> registration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        Hashtable<String, Object> props = new Hashtable<>();
        // Because of the service PID, the configuration admin delivers the configuration with that
        // PID to the object's updated method.
        props.put(Constants.SERVICE_PID, DemoActivation.PID);
        registration = ctx.registerService(
                new String[]{Activation.class.getName(), ManagedService.class.getName()},
                new DemoActivation(), props);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        // Nulling the registration lets a repeated stop do nothing, and lets a later start
        // register again.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
