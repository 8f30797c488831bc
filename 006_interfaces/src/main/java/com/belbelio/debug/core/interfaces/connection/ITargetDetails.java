package com.belbelio.debug.core.interfaces.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Interface which exposes the information about the target.
 */
public interface ITargetDetails {

	/**
	 * Returns the architecture of the target
	 * @return the architecture of the target
	 * @throws DebugException if something went wrong
	 */
	@NonNull
	IArchitecture getArchitecture() throws DebugException;

}
