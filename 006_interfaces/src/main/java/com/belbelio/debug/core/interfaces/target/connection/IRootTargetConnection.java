package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * Interface to managed connections to ONEs.
 */
public interface IRootTargetConnection {
	/**
	 * Try and connect to ONEs.
	 *
	 * @throws DebugException if not connected.
	 */
	public void connect(ConnectionProperties connectionProperties) throws DebugException;

	/**
	 * Try and disconnect to ONEs.
	 *
	 * @throws DebugException if not disconnected.
	 */
	public void disconnect() throws DebugException;

	/**
	 * Return the name of the ONEs server
	 * @return the name of the ONEs server
	 * @throws DebugException if an error occurs.
	 */
	public String getName() throws DebugException;

	/**
	 * Returns a list of devices managed by ONEs. This method may need to undertake
	 * some work to keep the list up-to-date.
	 *
	 * @return a list of managed devices.
	 * @throws DebugException if an error occurs.
	 */
	public List<ITargetConnection> discoverDevices() throws DebugException;

	/**
	 * Is the root target connection connected?
	 * @return true if connected
	 */
	public boolean isConnected();
}
