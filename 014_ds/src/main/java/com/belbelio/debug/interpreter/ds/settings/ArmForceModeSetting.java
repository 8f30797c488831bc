/*
 * Binds the instruction-set choice of AbstractInstSetSetting to the key DS_arm_force_mode and the
 * name "force-mode", and reports it through CURRENT_FORCE_MODE.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

public class ArmForceModeSetting extends AbstractInstSetSetting {
	public static final SettingKey<AbstractInstSetSetting> KEY = new SettingKey<AbstractInstSetSetting>("DS_arm_force_mode"); //$NON-NLS-1$
	public static final String NAME = "force-mode"; //$NON-NLS-1$

	public ArmForceModeSetting(IConnection connection) {
		super(KEY, NAME, connection);
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		// Passes the chosen set's name, or "auto" when none is chosen, into the message.
		return Messages.CURRENT_FORCE_MODE.format(getStringValue(execContext));
	}
}
