/*
 * Boolean setting that keeps no value of its own. Each read and write goes to the connection's
 * dynamic-library control, so every read asks the connection again. A DebugException from the
 * connection surfaces as a SettingsException that names the setting and keeps the cause.
 * getPrettyValue reads through getValue, so it can fail in the same way.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.settings.AbstractBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * Setting for enabling the loading of libraries automatically.
 */
public class AutoSolibSetting extends AbstractBooleanSetting {

	private static final SettingKey<IBooleanSetting> KEY = new SettingKey<IBooleanSetting>("DS_autosolib"); //$NON-NLS-1$
	private static final String NAME = "auto-solib-add"; //$NON-NLS-1$

	/**
	 * The only state here; it is used on every call, so the connection must be usable whenever the
	 * setting is read or written.
	 */
	private IConnection conn;

	public AutoSolibSetting(IConnection connection) {
		super(KEY, NAME);
		conn = connection;
	}

	public boolean getValue(IExecutionContext execContext) throws SettingsException {
		try {
			return conn.getDynamicLibraryControl().getAutoLoadSharedLibrary();
		} catch (DebugException de) {
			throw new SettingsException(Messages.COULD_NOT_RETRIEVE_SETTING.format(NAME), de);
		}
	}

	/**
	 * Returns an empty message list on success; on failure the underlying DebugException is kept
	 * as the cause.
	 */
	public List<IFormattedMessage> setValue(IExecutionContext execContext, boolean value) throws SettingsException {
		try {
			conn.getDynamicLibraryControl().setAutoLoadSharedLibrary(value);
		} catch (DebugException de) {
			throw new SettingsException(Messages.COULD_NOT_SET_SETTING.format(NAME), de);
		}
		return Collections.emptyList();
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		// Each display triggers a fresh query to the connection.
		if (getValue(execContext)) {
			return Messages.AUTO_LIB_LOAD_ON.format();
		} else {
			return Messages.AUTO_LIB_LOAD_OFF.format();
		}
	}
}
