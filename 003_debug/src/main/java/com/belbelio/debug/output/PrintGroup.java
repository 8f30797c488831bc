/*
 * Settings group named "print", registered in the registry passed to its constructor.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsGroup;

public class PrintGroup extends SettingsGroup
{
	private static final String NAME =  "print";

	/**
	 * Constructor.
	 *
	 * @param registry the settings registry
	 */
	public PrintGroup(ISettingsRegistry registry)
	{
		super(registry, NAME);
	}
}
