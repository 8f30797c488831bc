package com.belbelio.debug.extension.target;

import com.belbelio.debug.extension.DebugSessionException;

/**
 * Retrieve various information about the target
 */
public interface ITargetInformation {

	/**
	 * Get the architecture associated with this target
	 *
	 * @return The architecture information for the debug session's target
	 *
	 * @throws DebugSessionException
	 */
	IArchitecture getArchitecture() throws DebugSessionException;
}
