package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.BooleanSetting;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

/**
 * This class controls what happens 'show library-not-found-warnings' command
 * And stores the boolean value of whether it will print warning for libraries 
 * not found error.
 */
public class PrintLibraryNotFoundWarning extends BooleanSetting {
	public final static SettingKey<IBooleanSetting> KEY = new SettingKey<IBooleanSetting>("DS_PrintLibNotFound"); //$NON-NLS-1$
	public static final String NAME = "library-not-found-warnings"; //$NON-NLS-1$

	public PrintLibraryNotFoundWarning() {
		// Defaults to false, so warnings for libraries that cannot be found are suppressed unless
		// enabled.
		super(KEY, NAME, false);
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		// The ON or OFF message is passed in as the argument of the
		// SHOW_PRINT_LIBRARY_NOT_FOUND_WARNINGS message.
		return Messages.SHOW_PRINT_LIBRARY_NOT_FOUND_WARNINGS.format(getValue(execContext) ? Messages.ON : Messages.OFF);
	}
}
