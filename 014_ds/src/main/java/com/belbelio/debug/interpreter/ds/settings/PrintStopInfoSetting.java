package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.BooleanSetting;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

/**
 * This class controls what happens 'show stop-info' command
 * And returns the boolean value of whether stop info is shown or not.
 */
public class PrintStopInfoSetting extends BooleanSetting {

	public final static SettingKey<IBooleanSetting> KEY = new SettingKey<IBooleanSetting>("DS_PrintStopInfo"); //$NON-NLS-1$
	public static final String NAME = "stop-info"; //$NON-NLS-1$

	public PrintStopInfoSetting() {
		// Defaults to true, unlike the other boolean settings here, so stop information is shown
		// unless turned off.
		super(KEY, NAME, true);
	}
	
	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		return Messages.PRINT_STOP_INFO.format(getValue(execContext) ? Messages.ON : Messages.OFF);
	}
}
