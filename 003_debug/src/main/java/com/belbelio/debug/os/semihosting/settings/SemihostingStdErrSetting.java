/*
 * Output stream setting for the semihosted program's error stream, named stderr, which defaults to
 * System.err.
 */
package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.os.semihosting.ISemihostingState;
import com.belbelio.text.IFormattedMessage;

import java.io.OutputStream;

public class SemihostingStdErrSetting extends OutputStreamSetting
{
	/** Setting key for this setting */
	public static final SettingKey<OutputStreamSetting> KEY = new SettingKey<OutputStreamSetting>("DS_semihosting.stderr");

	/** Human readable name of this setting */
	public static final String NAME = "stderr";

	public SemihostingStdErrSetting(ISemihostingState state)
	{
		// STDERR parses to System.err, which is not owned and so is never closed when replaced.
		super(KEY, NAME, state, STDERR);
	}

	public SemihostingStdErrSetting(ISemihostingState state, OutputStream stream)
	{
		// A caller-supplied stream has no text form, so it reads back as <internal-stream> and
		// stays open when replaced.
		super(KEY, NAME, state, stream);
	}

	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
	{
		return Messages.CURRENT_SEMIHOSTING_STD_ERR.format(getStringValue(execContext));
	}
}
