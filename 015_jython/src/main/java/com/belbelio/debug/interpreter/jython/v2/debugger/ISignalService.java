/*
 * Declares per-signal stop control: listing signal names, checking whether a signal can be
 * changed, and setting or reading whether execution stops on it.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface ISignalService
{
	String[] listSignals() throws DebugException;

	boolean canModifySignal(String signalName) throws DebugException;

	void setStopOnSignal(String signalName, boolean enable) throws DebugException;

	boolean getStopOnSignal(String string) throws DebugException;
}
