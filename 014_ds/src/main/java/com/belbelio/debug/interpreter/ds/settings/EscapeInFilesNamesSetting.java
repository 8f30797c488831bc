/*
 * Provides a boolean debugger setting named escapes-in-filenames, which starts as false, and turns
 * its current value into one of two fixed user messages.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.BooleanSetting;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

/**
 * This Setting controls whether to process backslash escape sequences in file names.
 * By default escape processing is turned off.
 */
public class EscapeInFilesNamesSetting extends BooleanSetting {
	public static final SettingKey<IBooleanSetting> KEY = new SettingKey<IBooleanSetting>("DS_EscapeInFileNames"); //$NON-NLS-1$
	public static final String NAME = "escapes-in-filenames"; //$NON-NLS-1$

	public EscapeInFilesNamesSetting() {
		super(KEY, NAME, false);
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		// The value is read for the given execution context, and any SettingsException from that
		// read passes to the caller unchanged.
		if (getValue(execContext)){
			return Messages.ESCAPES_IN_FILENAMES_ON.format();
		}
		else{
			return Messages.ESCAPES_IN_FILENAMES_OFF.format();
		}
	}
}
