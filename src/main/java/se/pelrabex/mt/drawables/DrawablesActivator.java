/*
 * Registers two OSGi services when the bundle starts and withdraws them when it stops, keeping
 * each registration in a field so stop can undo start.
 */
package se.pelrabex.mt.drawables;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSupport;

/**
 * Starts the drawables module: registers the {@link DrawableFactory} of the
 * program's types and the {@link DrawableSupport} service.
 */
public class DrawablesActivator implements BundleActivator {

    private ServiceRegistration<DrawableFactory> factoryRegistration;
    private ServiceRegistration<DrawableSupport> supportRegistration;

    @Override
    public void start(BundleContext ctx) throws Exception {
        // The factory's constructor reads and checks the data file first, so a missing or invalid
        // file makes start throw before any service is registered.
        factoryRegistration = ctx.registerService(DrawableFactory.class, new DrawableFactoryImpl(), null);
        // The support's drawable has no shapes, fill or border, so its outline is just the bounds.
        DrawableSupport support = () -> new ShapeDrawable("NULL", ShapeDrawable.Kind.NONE, null, null, 1);
        supportRegistration = ctx.registerService(DrawableSupport.class, support, null);
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        // Services are withdrawn in reverse order of registration, and clearing each field makes a
        // repeated stop do nothing.
        if (supportRegistration != null) {
            supportRegistration.unregister();
            supportRegistration = null;
        }
        if (factoryRegistration != null) {
            factoryRegistration.unregister();
            factoryRegistration = null;
        }
    }
}
