/*
 * Registers a FOP factory and an SVG transcoder implementation as OSGi services when the bundle
 * starts, under their interface names with no service properties. stop does nothing, so removal is
 * left to the OSGi framework, which unregisters a stopped bundle's services.
 */
package se.pelrabex.extender.fop;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.fop.FOPFactory;
import se.pelrabex.extensions.fop.SVGTranscoder;
import se.pelrabex.fop.FOPFactoryImpl;
import se.pelrabex.fop.SVGTranscoderImpl;

public class FOPBundleActivator implements BundleActivator{

    public void start(BundleContext ctx) throws Exception {
        try {
            ctx.registerService(FOPFactory.class.getName(), new FOPFactoryImpl(), null);
            ctx.registerService(SVGTranscoder.class.getName(), new SVGTranscoderImpl(), null);
        } catch (Exception ex) {
            // Failures are logged rather than rethrown, so the bundle still starts. If the first
            // registration fails, the second is skipped.
            Logger.getLogger(FOPBundleActivator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void stop(BundleContext ctx) throws Exception {
    }
}
