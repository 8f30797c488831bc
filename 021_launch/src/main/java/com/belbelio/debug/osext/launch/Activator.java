/*
 * Keeps the OSGi bundle context while the bundle is active and collects launch-tab contributors
 * from the extension registry. getTabsContributors instantiates the "class" attribute of each
 * element registered under TABS_CONTRIB_ID and keeps the objects that implement
 * IOSExtensionTabsContributor.
 */
package com.belbelio.debug.osext.launch;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public final static String TABS_CONTRIB_ID = "com.belbelio.debug.osext.launch";

	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	private static void setContext(BundleContext context) {
		Activator.context = context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		Activator.setContext(bundleContext);
	}

	public void stop(BundleContext bundleContext) throws Exception {
		// Clearing the context means getContext returns null once the bundle has stopped.
		Activator.setContext(null);
	}

	public static Collection<IOSExtensionTabsContributor> getTabsContributors() {
		IConfigurationElement[] config = Platform.getExtensionRegistry()
				.getConfigurationElementsFor(TABS_CONTRIB_ID);
		Collection<IOSExtensionTabsContributor> contributors = new ArrayList<IOSExtensionTabsContributor>();
		// The try wraps the whole loop, so one failing element ends the scan and returns only the
		// contributors already gathered.
		try {

			for (IConfigurationElement e : config) {
				final Object obj = e.createExecutableExtension("class");
				if (obj instanceof IOSExtensionTabsContributor) {
					contributors.add((IOSExtensionTabsContributor) obj);
				}
			}
		} catch (CoreException ex) {
			System.out.println(ex.getMessage());
		}
		return contributors;
	}
}
