/*
 * Settings group for ARM options; its constructor passes the caller's family name to SettingsGroup
 * rather than the NAME constant.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsGroup;

public class ARMGroup extends SettingsGroup {

	public static final String NAME = "arm"; //$NON-NLS-1$

	public ARMGroup(ISettingsRegistry registry, String familyName) {
		super(registry, familyName);
	}
	
}
