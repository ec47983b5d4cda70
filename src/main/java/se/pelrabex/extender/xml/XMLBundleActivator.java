/*
 * When the bundle starts, it registers a single XMLServiceImpl as the OSGi XMLService, with no
 * service properties.
 */
package se.pelrabex.extender.xml;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.xml.XMLService;

public class XMLBundleActivator implements BundleActivator{

	public void start(BundleContext ctx) throws Exception {
		ctx.registerService(XMLService.class.getName(), new XMLServiceImpl(), null);

	}

	/**
	 * OSGi unregisters a bundle's services when it stops, so there is nothing to undo here.
	 */
	public void stop(BundleContext ctx) throws Exception {
	}

}
