/*
 * Exposes the OS abstraction's enable mode as an enum setting keyed "OS-ENABLED" and named
 * "enabled". The setting stores no value itself: getValue and setValue delegate to the
 * StopModeOSAbstraction. getPrettyValue turns the mode into a message and, for the AUTO and
 * DEFERRED modes, asks the abstraction for the current OS state.
 */
package com.belbelio.debug.os.stopmode;

import com.belbelio.debug.core.engine.settings.EnumSetting;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OsEnabledSetting extends EnumSetting<OsEnabledSetting.EnableMode> implements ISetting
{
	/**
	 * Each mode carries its accepted spellings; the first is its canonical name and is the one
	 * shown in messages.
	 */
	public static enum EnableMode implements EnumSetting.SettingValue
	{
		ON("on", "true", "yes", "1"),
		OFF("off", "false", "no", "0"),
		AUTO("auto"),
		DEFERRED("deferred");

		private final List<String> strings;

		private EnableMode(String ... strings)
		{
			this.strings = Arrays.asList(strings);
		}

		public List<String> strings()
		{
			return strings;
		}
	}

	public final static SettingKey<OsEnabledSetting> KEY = new SettingKey<OsEnabledSetting>("OS-ENABLED");

	public final static String NAME = "enabled";

	private StopModeOSAbstraction abs;

	public OsEnabledSetting(StopModeOSAbstraction abs)
	{
		super(EnableMode.class, KEY, NAME);
		this.abs = abs;
	}

	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
	{
		OsEnabledSetting.EnableMode value = getValue(execContext);
		switch (value)
		{
			case ON:
				return Messages.OS_HOOKS_ON.format();
			case OFF:
				return Messages.OS_HOOKS_OFF.format();
			case DEFERRED:
			case AUTO:
				// AUTO and DEFERRED do not fix the outcome, so the message reports whether the OS
				// is active right now, for example OS_HOOKS_ENABLED with "auto".
				if (abs.getOSState() == OSState.ACTIVE)
				{
					return Messages.OS_HOOKS_ENABLED.format(value.strings().get(0));
				}
				else
				{
					return Messages.OS_HOOKS_DISABLED.format(value.strings().get(0));
				}
		}
		// Java does not treat an enum switch as exhaustive, so a return must follow it; a mode
		// with no case gets the disabled message.
		return Messages.OS_HOOKS_DISABLED.format(value.strings().get(0));
	}

	@Override
	public List<IFormattedMessage> setValue(IExecutionContext execContext, OsEnabledSetting.EnableMode value)
			throws SettingsException
	{
		try
		{
			abs.setEnableMode(execContext, value);
		}
		catch (DebugException e)
		{
			throw new SettingsException(Messages.UNABLE_TO_OS_ENABLED, e);
		}
		return Collections.emptyList();
	}

	@Override
	public OsEnabledSetting.EnableMode getValue(IExecutionContext execContext) throws SettingsException
	{
		return abs.getEnableMode();
	}
}
