/*
 * Presents thread support as a hidden boolean setting named thread-support whose value is the
 * inverse of the execution-context support's disabled flag. The setting keeps no state of its own:
 * reads and writes go to the stop-mode abstraction, and debugger failures are rewrapped as
 * SettingsException carrying the setting name.
 */
package com.belbelio.debug.os.stopmode.threads;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.settings.AbstractBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.Messages;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

public class ThreadSupportSetting extends AbstractBooleanSetting
{
	private StopModeOSAbstraction abstraction;

	public ThreadSupportSetting(StopModeOSAbstraction abstraction)
	{
		super(KEY, NAME);

		this.abstraction = abstraction;
	}

	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
	{
		if (getValue(execContext))
		{
			return Messages.ON.format();
		}
		else
		{
			return Messages.OFF.format();
		}
	}

	public List<IFormattedMessage> setValue(IExecutionContext execContext, boolean value) throws SettingsException
	{
		try
		{
			// Turning the setting on clears the disabled flag and turning it off sets it; the
			// context argument plays no part.
			abstraction.getExecContextSupport().setDisabled(!value);
		}
		catch (DebugException e)
		{
			throw new SettingsException(Messages.UNABLE_TO_SET_SETTING.format(NAME), e);
		}
		return Collections.emptyList();
	}

	public boolean getValue(IExecutionContext execContext) throws SettingsException
	{
		try
		{
			// Negated so that true means support is enabled, matching what setValue writes.
			return !abstraction.getExecContextSupport().isDisabled();
		}
		catch (FeatureNotSupportedException e)
		{
			throw new SettingsException(Messages.UNABLE_TO_GET_SETTING.format(NAME), e);
		}
	}

	public static final SettingKey<ThreadSupportSetting> KEY = new SettingKey<ThreadSupportSetting>("OS_THREAD_SUPPORT");
	public static final String NAME = "thread-support";

	@Override
	public boolean isHidden() {
		// Reported as hidden whatever the current value is.
		return true;
	}
}
