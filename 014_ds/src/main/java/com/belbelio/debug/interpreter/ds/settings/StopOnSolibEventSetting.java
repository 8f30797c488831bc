/*
 * Exposes stop-on-solib-events as a boolean setting that is not stored here. It is read from and
 * written to the connection's dynamic library control, as the flag for stopping at the dynamic
 * linker breakpoint. Each read or write is a call through the connection, and a DebugException
 * from that call becomes a SettingsException that names the setting. getPrettyValue reads the flag
 * again and picks one of two messages.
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
 * Controls whether the debugger stops running when a library has loaded or unloaded
 */
public class StopOnSolibEventSetting extends AbstractBooleanSetting {
	/**
	 * KEY and NAME are private here, unlike in the other settings, so code outside this class
	 * cannot refer to the setting through these constants.
	 */
	private static final SettingKey<IBooleanSetting> KEY = new SettingKey<IBooleanSetting>("DS_stopOnSolibEvents"); //$NON-NLS-1$
	private static final String NAME = "stop-on-solib-events"; //$NON-NLS-1$
	
	/** Context to use for talking to the debugger */
	private IConnection conn;
	
	/**
	 * Constructor
	 * @param connection Connection used for communication with the debugger 
	 */
	public StopOnSolibEventSetting(IConnection connection) {
		super(KEY, NAME);
		conn = connection;
	}

	public boolean getValue(IExecutionContext execContext) throws SettingsException {
		try {
			return conn.getDynamicLibraryControl().getStopOnDynamicLinkerBreakpoint();
		} catch (DebugException de) {
			throw new SettingsException(Messages.COULD_NOT_RETRIEVE_SETTING.format(NAME), de);
		}
	}

	/**
	 * execContext is ignored because the flag lives on the connection, so the same value applies
	 * whichever context is passed. On success the returned list is always empty.
	 */
	public List<IFormattedMessage> setValue(IExecutionContext execContext, boolean value) throws SettingsException {
		try {
			conn.getDynamicLibraryControl().setStopOnDynamicLinkerBreakpoint(value);
		} catch (DebugException de) {
			throw new SettingsException(Messages.COULD_NOT_SET_SETTING.format(NAME), de);
		}
		return Collections.emptyList();
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		if (getValue(execContext)){
			return Messages.STOPPING_FOR_SHARED_LIB_EVENT_ON.format();
		}
		else {
			return Messages.STOPPING_FOR_SHARED_LIB_EVENT_OFF.format();
		}
	}
}
