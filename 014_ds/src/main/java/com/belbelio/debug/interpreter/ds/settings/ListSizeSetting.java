/*
 * Holds an integer setting named listsize whose starting value is chosen by whoever constructs it,
 * and reports that value as a formatted message.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.IIntegerSetting;
import com.belbelio.debug.core.interfaces.settings.IntegerSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

/**
 * This setting sets how many lines of source
 * code are displayed by default.
 */
public class ListSizeSetting extends IntegerSetting {
	public static final SettingKey<IIntegerSetting> KEY = new SettingKey<IIntegerSetting>("DS_ListSizeSetting"); //$NON-NLS-1$
	public static final String NAME = "listsize"; //$NON-NLS-1$

	public ListSizeSetting(int defaultValue) {
		super(KEY, NAME, defaultValue);
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		// The execContext argument is not passed on here, because the no-argument getValue is
		// used, whereas the boolean settings pass the context to getValue.
		return Messages.DEFAULT_SOURCE_LINES.format(getValue());
	}
}
