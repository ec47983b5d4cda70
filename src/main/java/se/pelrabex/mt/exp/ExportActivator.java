package se.pelrabex.mt.exp;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.exportservice.ExportService;

/**
 * Starts the export module: registers the model export of chosen models
 * ({@link ExportServiceImpl}) and of the current model
 * ({@link ExportCurrentImpl}) as {@link ExportService}s.
 */
public class ExportActivator implements BundleActivator {

    private final List<ServiceRegistration<ExportService>> registrations = new ArrayList<>();

    @Override
    public void start(BundleContext ctx) throws Exception {
        registrations.add(ctx.registerService(ExportService.class, new ExportServiceImpl(), null));
        registrations.add(ctx.registerService(ExportService.class, new ExportCurrentImpl(), null));
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            registrations.get(i).unregister();
        }
        registrations.clear();
    }
}
