package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Provides access to an {@link IConnection}.
 */
public abstract class ConnectionProvider {
	/**
	 * Returns the {@link IConnection} object.
	 * @return the connection to AC5
	 */
	public abstract IConnection getConnection() throws DebugException;
}
