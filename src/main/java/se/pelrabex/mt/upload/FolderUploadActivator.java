/*
 * Publishes a FolderUploadService as an OSGi UploadService when the bundle starts and withdraws it
 * when the bundle stops, keeping the registration in a field between the two calls.
 */
package se.pelrabex.mt.upload;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.uploadservice.UploadService;

/**
 * Starts the folder upload: registers {@link FolderUploadService} as an
 * {@link UploadService}.
 */
public class FolderUploadActivator implements BundleActivator {

    private ServiceRegistration<UploadService> registration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        registration = ctx.registerService(UploadService.class, new FolderUploadService(), null);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        // The null check covers a stop without a successful start, and clearing the field keeps a
        // second stop from unregistering again.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
