/*
 * Switches semihosting between on, off and automatic detection by driving the manager, and
 * remembers the chosen mode. The constructor starts in AUTO and turns on detection at once. A
 * change runs the matching manager calls and records the new mode only after they succeed. In
 * AUTO, the displayed state depends on whether the manager currently has semihosting enabled.
 */
package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.engine.settings.OnOffAutoSetting;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingManager;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

public class SemihostingEnabledSetting extends OnOffAutoSetting
{
	private static Log LOG = LogFactory.getLog(SemihostingEnabledSetting.class);

	/**
	 * Setting key for this setting
	 */
	public static final SettingKey<OnOffAutoSetting> KEY = new SettingKey<OnOffAutoSetting>("DS_semihosting.enabled");

	/** Human readable name of this setting */
	public static final String NAME = "enabled";

	/** Manager that sets up and removes semihosting */
	private final ISemihostingManager manager;

	/** The current setting for the semihosting state */
	private OnOffAuto setting;

	public SemihostingEnabledSetting(ISemihostingManager manager)
	{
		super(KEY, NAME);
		this.manager = manager;
		setting = OnOffAuto.AUTO;

		try
		{
			manager.enableAutoDetection();
		}
		catch (DebugException exp)
		{
			// Auto detection could not be enabled: log a warning and fall back to OFF
			LOG.warn(Messages.UNABLE_TO_SET_SEMIHOSTING_ENABLED_DEFAULT, exp);
			setting = OnOffAuto.OFF;
		}
	}

	@Override
	public OnOffAuto getValue(IExecutionContext execContext) throws SettingsException
	{
		return setting;
	}

	@Override
	public List<IFormattedMessage> setValue(IExecutionContext execContext, OnOffAuto value) throws SettingsException
	{
		// Setting the current mode again returns before the running check, so it succeeds even
		// while the target runs.
		if (getValue(execContext) == value)
		{
			return Collections.emptyList();
		}

		//Cannot be changed while the target is running
		if (manager.getConnection().isRunning(execContext))
		{
			throw new SettingsException(Messages.SEMIHOSTING_ENABLED_CANNOT_BE_SET_WHILE_RUNNING.format());
		}

		try
		{
			switch (value)
			{
				case ON:
					//Just enable semihosting
					manager.disableAutoDetection();
					manager.setupSemihosting(execContext);
					break;
				case OFF:
					//Disable semihosting
					manager.disableAutoDetection();
					manager.removeSemihosting(execContext);
					break;
				case AUTO:
					//Configure auto detection
					manager.enableAutoDetection();
					break;
			}

			// Reached only if every manager call returned without a DebugException; otherwise the
			// old mode stays and the error is wrapped in a SettingsException.
			setting = value;
		}
		catch (DebugException exc)
		{
			throw new SettingsException(Messages.SEMIHOSTING_CONTROL_ERROR, exc);
		}

		return Collections.emptyList();
	}

	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
	{
		IFormattedMessage message;
		switch(setting)
		{
			case ON:
				message = Messages.CURRENT_SEMIHOSTING_ENABLED.format();
				break;
			case OFF:
				message = Messages.CURRENT_SEMIHOSTING_DISABLED.format();
				break;
			case AUTO:
				// AUTO splits into two messages by asking the manager whether semihosting is
				// currently enabled.
				message = manager.isEnabled() ? Messages.CURRENT_SEMIHOSTING_AUTO_ENABLED.format()
						: Messages.CURRENT_SEMIHOSTING_AUTO_DISABLED.format();
				break;
			default:
				// Reached for any OnOffAuto value other than ON, OFF or AUTO.
				throw new SettingsException(Messages.UNKNOWN_SEMIHOSTING_ENABLED_STATE);
		}
		return message;
	}
}
