/*
 * Registers two import services with the OSGi framework when the bundle starts and withdraws them
 * when it stops. start creates one ImportServiceImpl and one MTImportServiceImpl and keeps each
 * registration in a field; stop unregisters whichever of the two is held.
 */
package se.pelrabex.mt.imp;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.importservice.MTImportService;

/**
 * Starts the import module: registers its {@link MTImportService} and the
 * model import ({@link ImportServiceImpl}) as an {@link ImportService}.
 */
public class ImportActivator implements BundleActivator {

    private ServiceRegistration<MTImportService> registration;
    private ServiceRegistration<ImportService> importRegistration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        importRegistration = ctx.registerService(ImportService.class, new ImportServiceImpl(), null);
        registration = ctx.registerService(MTImportService.class, new MTImportServiceImpl(), null);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        // The null check lets stop run when start did not get this far, and clearing the field
        // keeps a second stop from unregistering the same registration again.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
        if (importRegistration != null) {
            importRegistration.unregister();
            importRegistration = null;
        }
    }
}
