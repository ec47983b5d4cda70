/*
 * Publishes one editor factory as an OSGi service while the bundle runs and withdraws it when the
 * bundle stops.
 */
package se.pelrabex.mt.editors;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.ui.editors.EditorFactory;

/**
 * Starts the editors module: registers the {@link PropertiesEditorFactory} as
 * an {@link EditorFactory} service.
 */
public class EditorsActivator implements BundleActivator {

    private ServiceRegistration<EditorFactory> registration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        registration = ctx.registerService(EditorFactory.class, new PropertiesEditorFactory(), null);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        // The null check and reset let stop run a second time without unregistering twice.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
