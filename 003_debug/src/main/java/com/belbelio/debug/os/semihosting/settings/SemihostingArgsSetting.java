/*
 * Holds the argument string for the semihosted program; it can change only while the target is
 * stopped, and unset clears it to empty.
 */
package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.os.semihosting.ISemihostingState;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SemihostingArgsSetting extends AbstractSetting
{
	/** Setting key for this setting */
	public static final SettingKey<ISetting> KEY = new SettingKey<ISetting>("DS_semihosting.args");
	public static final String NAME = "args";
	private final ISemihostingState state;
	private String args = "";

	public SemihostingArgsSetting(ISemihostingState state, String defaultValue)
	{
		super(KEY, NAME);
		this.state = state;
		// A null default is kept as given; getPrettyValue then shows an empty string in its place.
		this.args = defaultValue;
	}

	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
	{
		String val = getStringValue(execContext);
		return Messages.CURRENT_SEMIHOSTING_ARGS.format(val == null ? "" : val);
	}

	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input) throws SettingsException
	{
		List<IFormattedMessage> warnings = new ArrayList<IFormattedMessage>();
		// The running check comes first, so a running target throws even when the input is empty.
		if (state.getConnection().isRunning(execContext))
		{
			throw new SettingsException(Messages.SEMIHOSTING_ARGS_CANNOT_BE_SET_WHILE_RUNNING.format());
		}

		// Empty input is always accepted, so arguments can be cleared. Non-empty input on a
		// connection without the args capability returns a warning and keeps the old value instead
		// of throwing.
		if (!input.isEmpty() && !allowArgs())
		{
			return Collections.singletonList(Messages.SEMIHOSTING_ARGUMENTS_NOT_SET.format());
		}

		this.args = input;

		// On success the returned list is always empty.
		return warnings;
	}

	@Override
	public String getStringValue(IExecutionContext execContext) throws SettingsException
	{
		return this.args;
	}

	public List<IFormattedMessage> unset(IExecutionContext execContext) throws SettingsException
	{
		this.args = "";
		return Collections.emptyList();
	}

	private boolean allowArgs()
	{
		try
		{
			// If the capability query itself fails, arguments are allowed, so the value is stored
			// as given.
			return state.getConnection().getCapabilities().checkIf(ConnectionCapabilities.ALLOW_ARGS);
		}
		catch(DebugException e)
		{
			return true;
		}
	}
}
