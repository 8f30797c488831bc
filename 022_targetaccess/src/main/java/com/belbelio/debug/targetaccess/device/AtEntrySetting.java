package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.connection.IConfig;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * Exposes the AT_ENTRY config value read-only. Reads go through ConfigSetting, while writes are
 * accepted and dropped.
 */
public class AtEntrySetting extends ConfigSetting
{
    public static final String NAME = "AT_ENTRY";
    public static final SettingKey<AtEntrySetting> KEY = new SettingKey<AtEntrySetting>(NAME);

	/**
	 * The constructor.
	 * 
	 * @param config the config object this setting configures
	 */
    public AtEntrySetting(IConfig config)
    {
        super(config, KEY, NAME);
    }

	/**
	 * Ignores the provided value; this setting cannot be set.
	 * 
	 * @param execContext the target for which the setting should be applied
	 * @param value the value to set this setting to
	 * @return an empty list
	 * @throws SettingsException never
	 */
	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String value) throws SettingsException
	{
		// Returning an empty list instead of throwing means a set request reports success while
		// the target config is left unchanged.
		return Collections.emptyList();
	}

	/**
	 * Indicates whether this setting can be set.
	 * 
	 * @return always false
	 */
	public boolean isSettable()
	{
		return false;
	}

}
