package com.belbelio.debug.core.interfaces.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.IProperties;

import java.util.Collection;

/**
 * Factory interface for creating connections.
 *
 */
public interface IConnectionManager {

	/**
	 * Create a debugger connection configured from the passed properties. No attempt is made to activate the
	 * connection (see {@link IConnection#connect} for this).
	 *
	 * @param properties
	 *            configuration for this connection
	 * @return a configured connection instance
	 * @throws DebugException
	 *             if something went wrong
	 */
	IConnection createConnectionConfiguration(IProperties properties) throws DebugException;

	/**
	 * Returns a list of connection types.
	 *
	 * @return the list of connection types.
	 * @throws DebugException
	 *             if something went wrong
	 */
	Collection<IProperties> listConnectionTypes() throws DebugException;

	/**
	 * Shutdown the connection manager, releasing any resources held by it.
	 *
	 * @throws DebugException
	 *             if something went wrong
	 */
	void shutdown() throws DebugException;

}
