package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * Convenience implementation of IBooleanSetting for the case where the state
 * is kept and reported in terms of a single Java boolean variable.
 *
 */
public abstract class BooleanSetting extends AbstractBooleanSetting
{
	/**
	 * One value is shared by every execution context, and the context argument is ignored.
	 * setValue accepts either value and never returns messages.
	 */
	private boolean value;

	/**
	 * Constructor
	 *
	 * @param key
	 *            the setting key
	 * @param name
	 *            the canonical name of the setting
	 * @param defaultValue
	 *            the initial value for the setting
	 */
	public BooleanSetting(SettingKey<? extends IBooleanSetting> key, String name, boolean defaultValue)
	{
		super(key, name);
		this.value = defaultValue;
	}

	@Override
	public boolean getValue(IExecutionContext execContext) throws SettingsException
	{
		return value;
	}

	@Override
	public List<IFormattedMessage> setValue(IExecutionContext execContext, boolean value) throws SettingsException
	{
		this.value = value;
		return Collections.emptyList();
	}
}
