package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * A convenience implementation of the ISetting interface for the case when
 * setting values are represented as a Java String.
 * <p>
 * While quite similar to the design of {@link IntegerSetting}, use of this
 * class is somewhat simpler since it is not necessary to store a copy of the
 * setting itself; the default implementations of {@link ISetting#getStringValue()}
 * can be used directly.
 *
 */
public abstract class StringSetting extends AbstractSetting
{
	/**
	 * The value is stored verbatim with no parsing or validation, including "" and null. Until
	 * set, it is the default value.
	 */
	private String value;

	/**
	 * Constructor.
	 * 
	 * @param key
	 *            the setting key
	 * @param name
	 *            the canonical name of the setting
	 * @param defaultValue
	 *            the initial value for the setting
	 * @param synonyms
	 *            synonyms for the setting, if any. May be empty.
	 */
	public StringSetting(SettingKey<? extends ISetting> key, String name, String defaultValue, String... synonyms)
	{
		super(key, name, synonyms);
		this.value = defaultValue;
	}

	@Override
	public String getStringValue(IExecutionContext execContext) throws SettingsException
	{
		return value;
	}

	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input) throws SettingsException
	{
		// The list form reaches here joined with spaces, so ["a", "b"] is stored as "a b".
		this.value = input;
		return Collections.emptyList();
	}
}
