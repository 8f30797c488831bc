package com.belbelio.debug.core.interfaces.signals;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import edu.umd.cs.findbugs.annotations.Nullable;

/**
 * Represents a particular type of exceptional behaviour supported by the execution environment.
 */
public interface ISignal {
	/**
	 * @return the unique ID of this signal type
	 */
	String getId();

	/**
	 * @return a human-readable description of the signal type
	 */
	IFormattedMessage getDescription();

	/**
	 * @return the properties of this signal
	 */
	SignalProperties getProperties();

	/**
	 * Indicates whether this signal should cause execution to stop.
	 *
	 * @return
	 */
	boolean stopOnSignal();

	/**
	 * Sets whether this signal should cause execution to stop.
	 *
	 * @param stopOnSignal
	 * @param supportContext
	 *
	 * @throws DebugException
	 */
	void setStopOnSignal(boolean stopOnSignal, @Nullable IExecutionContext supportContext) throws DebugException;

	/**
	 * Indicates whether this signal supports modification of the exception behaviour. In general this is <code>true</code> for platform and
	 * target signals but <code>false</code> for debugger internal signals.
	 *
	 * @return
	 */
	boolean canModify();
}
