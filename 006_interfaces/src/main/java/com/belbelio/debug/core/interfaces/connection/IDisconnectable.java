package com.belbelio.debug.core.interfaces.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * An element which can be cleaned up and destroyed when disconnected.
 */
public interface IDisconnectable {

	/**
	 * Cleanup the object.
	 * @throws DebugException
	 */
	void cleanup() throws DebugException;

	/**
	 * Destroy after cleanup
	 * @throws DebugException
	 */
	void destroy() throws DebugException;

}
