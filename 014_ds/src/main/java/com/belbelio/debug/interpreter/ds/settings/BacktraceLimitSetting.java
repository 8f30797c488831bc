/*
 * Integer setting for how many stack frames a backtrace shows, where zero means no limit. setValue
 * rejects negative numbers before handing storage to IntegerSetting.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.IIntegerSetting;
import com.belbelio.debug.core.interfaces.settings.IntegerSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

public class BacktraceLimitSetting extends IntegerSetting {

	public static final SettingKey<IIntegerSetting> KEY = new SettingKey<IIntegerSetting>("DS_BacktraceLimit"); //$NON-NLS-1$
	public static final String NAME = "limit"; //$NON-NLS-1$

	public BacktraceLimitSetting(int defaultValue) {
		super(KEY, NAME, defaultValue);
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext)
			throws SettingsException {
		// Zero selects the unlimited message; for example, 20 reports 20 frames, while 0 reports
		// unlimited frames.
		if (getValue() == 0) {
			return Messages.UNLIMITED_STACK_FRAMES_DISPLAYED.format();
		} else {
			return Messages.NUMBER_OF_STACK_FRAMES_DISPLAYED.format(getValue());
		}
	}

	@Override
	public List<IFormattedMessage> setValue(int value) throws SettingsException {
		// A negative value is refused and leaves the stored value unchanged; zero passes and means
		// unlimited.
		if (value < 0) {
			throw new SettingsException(Messages.NON_NEGATIVE_INT_EXPECTED);
		} else {
			return super.setValue(value);
		}
	}
}
