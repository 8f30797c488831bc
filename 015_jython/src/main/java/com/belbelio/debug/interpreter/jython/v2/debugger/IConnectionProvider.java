package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Task that needs to use the connection queue must implement this interface to
 * access the method getConnection()
 */
interface IConnectionProvider
{
	/**
	 * @return The current connection
	 * @throws DebugException
	 */
	public IConnection getConnection() throws DebugException;
}
