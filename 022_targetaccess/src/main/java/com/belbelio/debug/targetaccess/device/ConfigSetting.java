package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.connection.IConfig;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * A setting that will config a raw config parameter by string name. The setting name can match the required config parameter.
 */
public class ConfigSetting extends AbstractSetting
{

	/**
	 * Every read and write goes through this config under the setting's name. The name must
	 * therefore match a parameter the config knows.
	 */
	private final IConfig config;

	/**
	 * The constructor.
	 * 
	 * @param config the config
	 * @param key the settable configuration key that identifies this setting
	 * @param name the key
	 */
	public ConfigSetting(IConfig config, SettingKey<? extends ISetting> key, String name)
	{
		super(key, name, new String[0]);

		this.config = config;
	}

	/**
	 * The constructor.
	 * 
	 * @param config the config
	 * @param name the key
	 */
	public ConfigSetting(IConfig config, String name)
	{
		this(config, new SettingKey<ISetting>(name), name);
	}

	/**
	 * Returns the raw string value for this setting.
	 * 
	 * <p>Calls {@link IConfig#getConfig(IExecutionContext, String)}.
	 * 
	 * @param execContext the target for which the setting should be evaluated
	 * @return the config value
	 * @throws SettingsException if the value could not be generated
	 */
	public String getStringValue(IExecutionContext execContext) throws SettingsException
	{
		try
		{
			// The setting name doubles as the config parameter name.
			return config.getConfig(execContext, getName());
		}
		catch (DebugException e)
		{
			// Any read failure becomes a SettingsException that names the parameter.
			throw new SettingsException(Messages.CONFIG_VALUE_GET_FAILED.format(getName()));
		}
	}

	/**
	 * Returns a string representation of the current value for this setting.
	 * 
	 * @param execContext the target for which the setting should be evaluated
	 * @return a string representation of the config value
	 * @throws SettingsException if the value could not be generated
	 */
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
	{
		String value = getStringValue(execContext);
		// A null value means the parameter has none. It is shown as a "not set" message rather
		// than the text "null".
		if (value == null)
		{
			return Messages.CONFIG_VALUE_NOT_SET.format();
		}
		return Messages.CONFIG_VALUE.format(value);
	}

	/**
	 * Synchronously set the setting to the supplied string value.
	 * 
	 * <p>The provided value is passed straight through to the {@link IConfig#setConfig(IExecutionContext, String, String)} method.
	 * 
	 * @param execContext the target for which the setting should be applied
	 * @param value the value to set this setting to
	 * @return an optional list of messages related to this action
	 * @throws SettingsException if the value could not be set
	 */
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String value) throws SettingsException
	{
		try
		{
			// The string is passed through unparsed, so any checking of the value is left to the
			// config.
			config.setConfig(execContext, getName(), value);
		}
		catch (DebugException e)
		{
			throw new SettingsException(Messages.CONFIG_VALUE_SET_FAILED.format(getName(), value));
		}

		// A successful set always yields an empty message list.
		return Collections.emptyList();
	}

}
