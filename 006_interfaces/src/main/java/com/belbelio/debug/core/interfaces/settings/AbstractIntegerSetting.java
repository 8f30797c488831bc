package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * Convenience implementation of IIntegerSetting.
 * <p>
 * This is likely to require extension by implementors.
 *
 */
public abstract class AbstractIntegerSetting extends AbstractSetting implements IIntegerSetting
{

	/**
	 * Constructor.
	 *
	 * @param key
	 *            the setting key
	 * @param name
	 *            the canonical name of the setting
	 */
	public AbstractIntegerSetting(SettingKey<? extends IIntegerSetting> key, String name)
	{
		super(key, name);
	}

	@Override
	public String getStringValue(IExecutionContext execContext) throws SettingsException
	{
		// The value prints as signed decimal, so a setting entered as 0xFFFFFFFF reads back as
		// "-1".
		return Integer.toString(getValue());
	}

	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input) throws SettingsException
	{
		final int value = parseInt(input, getName());
		return setValue(value);
	}

	/**
	 * Attempt to parse a string as a 32-bit value.
	 *
	 * @param input The string to parse
	 * @return the integer value of the string, interpreted according to {@link Long#decode(String)}. It will be cast to an (signed) int.
	 * @throws SettingsException
	 */
	static int parseInt(String input, String name) throws SettingsException
	{
		// Null and empty input both produce the missing-parameter message, which names the
		// setting.
		if ((input == null) || input.isEmpty())
		{
			throw new SettingsException(Messages.NO_PARAMETER_SPECIFIED.format(name));
		}

		// attempt to parse value as a long - Long.decode() throws NumberFormatException if it fails
		final long value;
		// Long.decode accepts decimal, 0x/#-prefixed hex and leading-zero octal, so "010" is 8.
		// Only the low 32 bits are kept: "4294967296" becomes 0. Text outside the long range fails
		// and is reported as not an integer.
		try
		{
			// MAX-UINT is a valid signed integer for our purposes; allow the user to specify 0xFFFFFFFF
			// Therefore parse the string as a long, then cast to an int.
			value = Long.decode(input);
		}
		catch (final NumberFormatException e)
		{
			throw new SettingsException(Messages.CANNOT_INTERPRET_AS_INTEGER.format(input));
		}

		// convert to int
		return (int) (value & 0xFFFFFFFFL);
	}

}
