/*
 * Keeps its flag in BooleanSetting under the key DS_AutoHw and the parse name "auto-hw". This
 * class supplies only the default and the choice between the enabled and disabled messages.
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
 * Setting representing whether hardware breakpoints should be attempted
 * automatically.
 */
public class BreakpointAutoHwSetting extends BooleanSetting {

	public static final SettingKey<IBooleanSetting> KEY = new SettingKey<IBooleanSetting>("DS_AutoHw"); //$NON-NLS-1$
	public static final String PARSE_NAME = "auto-hw"; //$NON-NLS-1$

	public BreakpointAutoHwSetting() {
		// Starts enabled.
		super(KEY, PARSE_NAME, true);
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		// Reads through BooleanSetting's getValue, so a value changed by parsing shows up here.
		if (getValue(execContext)) {
			return Messages.AUTO_BREAK_ENABLED.format();
		} else {
			return Messages.AUTO_BREAK_DISABLED.format();
		}
	}
}
