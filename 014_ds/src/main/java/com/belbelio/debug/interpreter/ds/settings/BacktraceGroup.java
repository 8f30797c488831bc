/*
 * Settings group registered under the fixed name "backtrace"; callers supply only the registry.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsGroup;

/**
 * Group used for backtrace settings.
 */
public class BacktraceGroup extends SettingsGroup {

	public static final String NAME = "backtrace"; //$NON-NLS-1$

	public BacktraceGroup(ISettingsRegistry registry) {
		super(registry, NAME);
	}
}
