package se.pelrabex.extender.services;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.configuration.ConfigurationListener;
import se.pelrabex.extensions.configuration.ConfigurationStore;

/**
 * This class implements a ServiceTracker for ConfigurationListener OSGi
 * services. Each time a ConfigurationListener service is registered or
 * unregistered it is added to or removed from the ConfigurationStore. The
 * tracked listeners are informed about a Configuration when fireChangeEvent is
 * called.
 *
 *
 */
public class ConfigurationListenerTracker extends ServiceTracker {

    /**
     * This store receives every listener that is added or removed, so it can notify them when a
     * configuration is saved.
     */
    ConfigurationStore store;

    public ConfigurationListenerTracker(BundleContext context, ConfigurationStore store) {
        super(context, ConfigurationListener.class.getName(), null);
        this.store = store;
    }

    public void fireChangeEvent(Configuration conf) {
        // ServiceTracker returns null rather than an empty array when nothing is tracked.
        Object[] services = this.getServices();

        if (services != null) {
            for (Object service : services) {
                ((ConfigurationListener) service).update(conf);
            }
        }
    }

    /**
     * A new ConfigurationListener service has been registered; add it to the
     * ConfigurationStore
     */
    @Override
    public Object addingService(ServiceReference ref) {
        // The returned object is what removedService later receives, so the same listener instance
        // is removed from the store.
        ConfigurationListener listener = (ConfigurationListener) context.getService(ref);
        store.addConfigurationListener(listener);
        return listener;
    }

    @Override
    public void removedService(ServiceReference ref, Object listener) {
        store.removeConfigurationListener((ConfigurationListener) listener);
    }
}
