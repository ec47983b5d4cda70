/*
 * Finds installed plugins that need updating by asking one ExtensionManager, created from the
 * default plugin update server preference, about each bundle.
 */
package se.pelrabex.extender.update;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

import se.pelrabex.extender.ExtensionFramework;

public class ExtensionComplianceChecker {
	private ExtensionManager em;

	public ExtensionComplianceChecker() {
		em = new ExtensionManager((String)ApplicationProfileDudemeister.instance().getDefault(ApplicationPreference.PluginUpdateServer));
	}
	
	public boolean needsUpdate(Bundle b) {
		return em.needsUpdate(b);
	}
	
	/**
	 * Returns the installed bundles that need updating, in the order getInstalledPlugins yields
	 * them; the list is empty when none do.
	 */
	public List<Bundle> checkAll() {
		List<Bundle> needsUpdate = new ArrayList<Bundle>();
		for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
			if (needsUpdate(b)) {
				needsUpdate.add(b);
			}
		}
		
		return needsUpdate;
	}
}
