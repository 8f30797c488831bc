/*
 * Contract for extension classes that supply launch configuration tabs to Activator.
 */
package com.belbelio.debug.osext.launch;

import java.util.Collection;

import org.eclipse.debug.ui.ILaunchConfigurationTab;

public interface IOSExtensionTabsContributor {
	Collection<ILaunchConfigurationTab> getContributedTabs();
}
