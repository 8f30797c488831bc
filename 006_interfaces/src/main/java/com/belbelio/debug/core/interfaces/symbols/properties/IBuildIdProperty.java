package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IBuildId;

/**
 * Build ID of a component
 */
public interface IBuildIdProperty {
    /**
     * @return true if the build id exist, false otherwise.
     * @throws DebugException
     */
	public boolean hasBuildId() throws DebugException;

	/**
	 * @return the build id
	 * @throws DebugException
	 */
	public IBuildId getBuildId() throws DebugException;
	
	/**
	 * Sets the build id.
	 * @param id the build id
	 * @throws DebugException
	 */	
	public void setBuildId(IBuildId id) throws DebugException;
}
