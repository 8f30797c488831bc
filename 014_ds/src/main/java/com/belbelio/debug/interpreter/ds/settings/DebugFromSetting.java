package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.settings.StringSetting;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * Setting representing where the debug process should start from (i.e.
 * near a symbol, address or line).
 */
public class DebugFromSetting extends StringSetting {

	/**
	 * Both KEY and NAME are public so callers can look this setting up by either.
	 */
	public final static SettingKey<DebugFromSetting> KEY = new SettingKey<DebugFromSetting>("DS_debugFrom"); //$NON-NLS-1$
	public final static String NAME = "debug-from"; //$NON-NLS-1$


	public DebugFromSetting(String defaultValue) {
		super(KEY, NAME, defaultValue, new String[] {});
	}

	/**
	 * Reports the current entry point, or that none is set.
	 */
	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		String debugFrom = getStringValue(execContext);
		// A null value reports that no entry point is set; setParseFromString cannot store an
		// empty string.
		if (debugFrom != null) {
			return Messages.SHOW_DEBUG_ENTRY_POINT.format(debugFrom);
		} else {
			return Messages.SHOW_START_NOT_SET.format();
		}
	}

	/**
	 * Rejects an empty value before setting it.
	 */
	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String param)
			throws SettingsException {
		if (param.length() == 0) {
			throw new SettingsException(Messages.TOO_FEW_PARAMETERS);
		}
		return super.setParseFromString(execContext, param);
	}
}
