package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.BooleanSetting;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

/**
 * The class controls what happens in the 'set full-source-path' command.
 * And stores the boolean value of whether it will use the full source path.
 */
public class PrintFullSourcePathSetting  extends BooleanSetting {
	public final static SettingKey<IBooleanSetting> KEY = new SettingKey<IBooleanSetting>("DS_FullSourcePath"); //$NON-NLS-1$
	public static final String NAME = "full-source-path"; //$NON-NLS-1$

	public PrintFullSourcePathSetting() {
		// Defaults to false, so the full source path is not used until the user turns this on.
		super(KEY, NAME, false);
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		// Each state has its own complete message rather than one message formatted with ON or
		// OFF.
		if (getValue(execContext)){
			return Messages.FULL_PATHNAME_ON.format();
		}
		else{
			return Messages.FULL_PATHNAME_OFF.format();
		}
	}
}
