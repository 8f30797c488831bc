/*
 * Boolean setting whose value lives on the target. A read asks the connection's user-breakpoint
 * control whether breakpoints are skipped. A write calls skip or unskip for the given execution
 * context. Writes are refused unless the connection reports that context as stopped.
 * getPrettyValue does a fresh read each time.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.settings.AbstractBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

public class BreakpointSkipModeSetting extends AbstractBooleanSetting {

	public static final SettingKey<IBooleanSetting> KEY = new SettingKey<IBooleanSetting>("DS_BpSkiMode"); //$NON-NLS-1$
	public static final String NAME = "skipmode"; //$NON-NLS-1$

	/**
	 * The only state here; both reads and writes go through it.
	 */
	private IConnection conn;

	public BreakpointSkipModeSetting(IConnection conn) {
		super(KEY, NAME);
		this.conn = conn;
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		return getValue(execContext) ? Messages.SKIPMODE_ENABLED.format() : Messages.SKIPMODE_DISABLED.format();
	}

	public boolean getValue(IExecutionContext execContext) throws SettingsException {
		try {
			return conn.getUserBreakpointControl().areBreakpointsSkipped();
		} catch (FeatureNotSupportedException e) {
			return false;
		}
	}

	public List<IFormattedMessage> setValue(IExecutionContext execContext, boolean value) throws SettingsException {
		if (!conn.isStopped(execContext)) {
			// Skip mode can only be changed while the target is stopped.
			throw new SettingsException(Messages.CANNOT_CHANGE_SKIP_MODE.format());
		}
		try {
			// true skips and false unskips, each only for execContext.
			if (value) {
				conn.getUserBreakpointControl().skipBreakpoints(execContext);
			} else {
				conn.getUserBreakpointControl().unskipBreakpoints(execContext);
			}
		} catch (DebugException de) {
			// Wraps the failure with the setting name and keeps the DebugException as the cause.
			throw new SettingsException(Messages.COULD_NOT_SET_SETTING.format(NAME), de);
		}
		return Collections.emptyList();
	}
}
