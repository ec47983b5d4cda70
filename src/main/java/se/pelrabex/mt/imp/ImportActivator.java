package se.pelrabex.mt.imp;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.importservice.MTImportService;

/**
 * Starts the import module: registers its {@link MTImportService}.
 */
public class ImportActivator implements BundleActivator {

    private ServiceRegistration<MTImportService> registration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        registration = ctx.registerService(MTImportService.class, new MTImportServiceImpl(), null);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
