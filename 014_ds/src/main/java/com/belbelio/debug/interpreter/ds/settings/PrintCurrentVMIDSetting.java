package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.BooleanSetting;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

/**
 * The class controls what happens in the 'set current-vmid' command.
 * And stores the boolean value of whether it will print current vmids or not.
 */
public class PrintCurrentVMIDSetting extends BooleanSetting {
	public final static SettingKey<IBooleanSetting> KEY = new SettingKey<IBooleanSetting>("DS_printVMIDs"); //$NON-NLS-1$
	public static final String NAME = "current-vmid"; //$NON-NLS-1$

	public PrintCurrentVMIDSetting() {
		// Defaults to false, so current VMIDs are not printed until the user turns this on.
		super(KEY, NAME, false);
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		// The ON or OFF message is passed in as the argument of the SET_PRINT_VMIDS message.
		return Messages.SET_PRINT_VMIDS.format(getValue(execContext) ? Messages.ON : Messages.OFF);
	}
}
