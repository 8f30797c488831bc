package com.belbelio.debug.core.interfaces.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Task to execute in the DebugEngine context.
 *
 * @param <T> engine task result type
 * @param <E> engine task exception type
 */
public interface IEngineTask<E extends DebugException, T> {

	/**
	 * Run the task inside the DebugEngine
	 *
	 * @return the result of executing inside the context
	 * @throws E if the task failed
	 */
	T run() throws E;
}
