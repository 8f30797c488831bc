/*
 * Defines the semihosting stdout setting as an OutputStreamSetting with its own key and name,
 * handing the semihosting state to the base class. The base class holds and reports the
 * destination stream, and this class only adds a formatted message describing it.
 */
package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.os.semihosting.ISemihostingState;
import com.belbelio.text.IFormattedMessage;

import java.io.OutputStream;

/**
 *	Concrete implementation of the {@code OutputStreamSetting}
 *	base class used for setting the destination for sending the
 *	stdout values.
 */
public class SemihostingStdOutSetting extends OutputStreamSetting {

    public static final SettingKey<OutputStreamSetting> KEY = new SettingKey<OutputStreamSetting>("DS_semihosting.stdout");
	public static final String NAME = "stdout"; //$NON-NLS-1$
	
	public SemihostingStdOutSetting(ISemihostingState state) {
        super(KEY, NAME, state, NAME);
	}
	
	/**
	 * Takes an existing stream as the starting destination, where the other constructor passes
	 * NAME instead.
	 */
	public SemihostingStdOutSetting(ISemihostingState state, OutputStream value) {
        super(KEY, NAME, state, value);
	}
	
	/**
	 * The text comes from the base class's getStringValue.
	 */
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		return Messages.CURRENT_SEMIHOSTING_STD_OUT.format(getStringValue(execContext));
	}

}
