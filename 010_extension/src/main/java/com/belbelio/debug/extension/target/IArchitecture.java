package com.belbelio.debug.extension.target;

import com.belbelio.debug.extension.DebugSessionException;

/**
 * Retrieve information about the current architecture
 */
public interface IArchitecture {

	/**
	 * Return the name of the current architecture
	 *
	 * @return The name of the architecture
	 *
	 * @throws DebugSessionException
	 */
	String getName() throws DebugSessionException;
}
