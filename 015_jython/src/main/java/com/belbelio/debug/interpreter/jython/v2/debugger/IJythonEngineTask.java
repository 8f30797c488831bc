package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Implement this interface to provide the call method to run in the
 * pending engine queue.
 *
 * @param <T> The type to return as a result, you can use Void if nothing needs
 * to be returned.
 */
interface IJythonEngineTask<T>
{
	/**
	 * Implement this to be called when we can access the engine serially with
	 * the other request(s) managed by the pending engine pool.
	 *
	 * @return The result of your call to the engine, or null if it is Void.
	 *
	 * @throws DebugException, if an error occurs.
	 */
	T run() throws DebugException, DebugException;
}
