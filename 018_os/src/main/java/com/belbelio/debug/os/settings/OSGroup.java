/*
 * Settings group named "os", built on the registry passed to the constructor.
 */
package com.belbelio.debug.os.settings;

import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsGroup;

public class OSGroup extends SettingsGroup
{
	public final static String NAME = "os";

	public OSGroup(ISettingsRegistry registry)
	{
		super(registry, NAME);
	}
}
