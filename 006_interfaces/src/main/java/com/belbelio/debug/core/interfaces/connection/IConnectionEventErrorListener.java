package com.belbelio.debug.core.interfaces.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Report errors thrown by event listeners.
 */
public interface IConnectionEventErrorListener {


	/**
	 * Report an error.
	 * @param exception
	 */
	void error(DebugException exception);

	/**
	 * Report an error.
	 * @param exception
	 */
	void error(RuntimeException exception);

}
