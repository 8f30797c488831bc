package com.belbelio.debug.core.interfaces.signals;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * Registry of the signal types known to an OS abstraction layer, with lookup by the ID that
 * ISignal.getId returns.
 */
public interface ISignalControl {
	/**
	 * Adds a signal to the known signals supported by this OS Abstraction Layer.
	 *
	 * @param signal
	 * @throws DebugException
	 */
	public void registerSignal(ISignal signal) throws DebugException;

	/**
	 * Gets list of know signal types.
	 *
	 * @return
	 */
	public List<ISignal> listSignals();

	/**
	 * Finds a signal object by id.
	 *
	 * @param signalID
	 * @return
	 */
	public ISignal getSignal(String signalID);
}
