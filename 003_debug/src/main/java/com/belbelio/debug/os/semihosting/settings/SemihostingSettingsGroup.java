/*
 * A settings group named semihosting, created against the registry passed to its constructor.
 */
package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsGroup;

public class SemihostingSettingsGroup extends SettingsGroup
{
	public static final String NAME = "semihosting";

	public SemihostingSettingsGroup(ISettingsRegistry client)
	{
		super(client, NAME);
	}
}
