package se.pelrabex.mt.testext.licensed;

import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * An example extension bundle that an update site offers only to licensed
 * installations, packed by the build into target/extensions/licensed-*.jar.
 */
public class LicensedActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        // This log line is the only sign that the bundle started; the bundle does nothing else.
        Logger.getLogger(LicensedActivator.class.getName()).info("Licensed reports started");
    }

    @Override
    public void stop(BundleContext context) {
    }
}
