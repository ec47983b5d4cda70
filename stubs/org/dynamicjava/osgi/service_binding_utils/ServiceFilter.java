/*
 * Small replacement for the org.dynamicjava "service_binding_utils" library,
 * written for this program: only the parts the program uses.
 */
package org.dynamicjava.osgi.service_binding_utils;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Selects the services an {@link OsgiServiceBinder} binds to.
 */
public class ServiceFilter {

    private final String filter;

    private ServiceFilter(String filter) {
        this.filter = filter;
    }

    /**
     * @param interfaceName the name of the interface the services are
     *            registered under
     * @return a filter matching every service registered under that name
     */
    public static ServiceFilter forInterface(String interfaceName) {
        if (interfaceName == null || interfaceName.isEmpty()) {
            throw new IllegalArgumentException("No interface name given");
        }
        return new ServiceFilter("(" + org.osgi.framework.Constants.OBJECTCLASS + "="
                + escape(interfaceName) + ")");
    }

    /**
     * Creates the OSGi filter for this selection.
     */
    Filter createFilter(BundleContext context) {
        try {
            return context.createFilter(filter);
        } catch (InvalidSyntaxException ex) {
            throw new IllegalArgumentException("Invalid service filter " + filter, ex);
        }
    }

    @Override
    public String toString() {
        return filter;
    }

    private static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')' || c == '*') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
