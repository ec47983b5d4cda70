/*
 * Small replacement for the org.dynamicjava "service_binding_utils" library,
 * written for this program: only the parts the program uses.
 */
package org.dynamicjava.osgi.service_binding_utils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Binds OSGi services to setter methods. The named setter of the target is
 * called with the matching services now and again every time matching
 * services are registered, modified or unregistered.
 * <p>
 * A setter taking one service gets the best matching service (highest service
 * ranking, then lowest service id), and null when the last one goes away. It
 * is not called while nothing has matched yet. A setter taking an array gets
 * all matching services, best first, and an empty array when none are left.
 */
public class OsgiServiceBinder {

    private static final Logger LOG = Logger.getLogger(OsgiServiceBinder.class.getName());

    private final BundleContext context;

    /**
     * @param context the bundle context used to find and get the services
     */
    public OsgiServiceBinder(BundleContext context) {
        if (context == null) {
            throw new IllegalArgumentException("No bundle context given");
        }
        this.context = context;
    }

    /**
     * Starts binding the services matching {@code filter} to the public
     * one-argument method {@code setterName} of {@code target}. The binding
     * stays until the bundle context becomes invalid.
     *
     * @throws IllegalArgumentException if the target has no such method
     */
    public void bind(Object target, String setterName, ServiceFilter filter) {
        Method setter = findSetter(target, setterName);
        Binding binding = new Binding(context, target, setter, filter);
        binding.open();
    }

    private static Method findSetter(Object target, String setterName) {
        if (target == null || setterName == null || setterName.isEmpty()) {
            throw new IllegalArgumentException("No target or setter given");
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterCount() == 1) {
                return m;
            }
        }
        throw new IllegalArgumentException(target.getClass().getName()
                + " has no public method " + setterName + " with one parameter");
    }

    /**
     * Tracks the services for one setter and calls it when the selection
     * changes.
     */
    private static final class Binding extends ServiceTracker<Object, Object> {

        private final Object target;
        private final Method setter;
        private final Class<?> serviceType;
        private final boolean multiple;

        /** The tracked services in the order they arrived. Guarded by this. */
        private final Map<ServiceReference<Object>, Object> services = new LinkedHashMap<>();
        /** True once open() has returned; updates wait until then. */
        private boolean opened;
        /** Whether the setter has been called at least once. */
        private boolean called;
        /** The services last handed to the setter. */
        private List<Object> lastBound = Collections.emptyList();

        Binding(BundleContext context, Object target, Method setter, ServiceFilter filter) {
            super(context, filter.createFilter(context), null);
            this.target = target;
            this.setter = setter;
            Class<?> param = setter.getParameterTypes()[0];
            this.multiple = param.isArray();
            this.serviceType = multiple ? param.getComponentType() : param;
        }

        @Override
        public void open() {
            super.open();
            synchronized (this) {
                opened = true;
                update();
            }
        }

        @Override
        public Object addingService(ServiceReference<Object> reference) {
            Object service = context.getService(reference);
            if (service == null) {
                return null;
            }
            synchronized (this) {
                services.put(reference, service);
                update();
            }
            return service;
        }

        @Override
        public void modifiedService(ServiceReference<Object> reference, Object service) {
            synchronized (this) {
                update();
            }
        }

        @Override
        public void removedService(ServiceReference<Object> reference, Object service) {
            synchronized (this) {
                services.remove(reference);
                update();
            }
            try {
                context.ungetService(reference);
            } catch (IllegalStateException ex) {
                // the bundle context is no longer valid; nothing to release
            }
        }

        /**
         * Calls the setter if the services to hand over have changed. Must be
         * called holding the lock, so calls to the setter come in order.
         */
        private void update() {
            if (!opened) {
                return;
            }
            List<ServiceReference<Object>> refs = new ArrayList<>(services.keySet());
            // ServiceReference orders by ranking and id; the best one compares highest
            refs.sort(Collections.reverseOrder());
            List<Object> matching = new ArrayList<>();
            for (ServiceReference<Object> ref : refs) {
                Object service = services.get(ref);
                if (serviceType.isInstance(service)) {
                    matching.add(service);
                } else {
                    LOG.log(Level.WARNING, "Service {0} is not a {1}; not bound to {2}",
                            new Object[] {service, serviceType.getName(), setter});
                }
            }
            if (!multiple && !matching.isEmpty()) {
                matching = Collections.singletonList(matching.get(0));
            }
            if (sameServices(matching, lastBound) && (called || !multiple)) {
                return;
            }
            lastBound = matching;
            called = true;

            Object argument;
            if (multiple) {
                argument = Array.newInstance(serviceType, matching.size());
                for (int i = 0; i < matching.size(); i++) {
                    Array.set(argument, i, matching.get(i));
                }
            } else {
                argument = matching.isEmpty() ? null : matching.get(0);
            }
            try {
                setter.invoke(target, argument);
            } catch (InvocationTargetException ex) {
                LOG.log(Level.SEVERE, "Binding services with " + setter + " failed", ex.getCause());
            } catch (IllegalAccessException ex) {
                LOG.log(Level.SEVERE, "Can not call " + setter, ex);
            }
        }

        private boolean sameServices(List<Object> a, List<Object> b) {
            if (a.size() != b.size()) {
                return false;
            }
            for (int i = 0; i < a.size(); i++) {
                if (a.get(i) != b.get(i)) {
                    return false;
                }
            }
            return true;
        }
    }
}
