package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * Convenience implementation of IIntegerSetting for the case where the state
 * is kept and reported in terms of a single Java int variable.
 *
 */
public abstract class IntegerSetting extends AbstractIntegerSetting
{
	/**
	 * One value is shared by all callers. Any 32-bit value is accepted with no range check, and
	 * setValue never returns messages.
	 */
	private int value;

	/**
	 * Constructor.
	 *
	 * @param key
	 *            the setting key
	 * @param name
	 *            the canonical name of the setting
	 * @param defaultValue
	 *            the initial value for the setting
	 */
	public IntegerSetting(SettingKey<? extends IIntegerSetting> key, String name, int defaultValue)
	{
		super(key, name);
		this.value = defaultValue;
	}

	@Override
	public int getValue() throws SettingsException
	{
		return value;
	}

	@Override
	public List<IFormattedMessage> setValue(int value) throws SettingsException
	{
		this.value = value;
		return Collections.emptyList();
	}
}
