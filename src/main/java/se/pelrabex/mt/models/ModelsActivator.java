package se.pelrabex.mt.models;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.type.ModelExtension;

/**
 * Starts the models module: registers the program's {@link ModelExtension},
 * read from the data file shipped with the module.
 */
public class ModelsActivator implements BundleActivator {

    private ServiceRegistration<ModelExtension> registration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        registration = ctx.registerService(ModelExtension.class, ModelExtensionImpl.load(), null);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
