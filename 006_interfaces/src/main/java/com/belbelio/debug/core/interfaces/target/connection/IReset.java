package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Connection sub-interface that provides reset operations.
 */
public interface IReset {

	/**
	 * Performs a reset of the target.
	 * 
	 * @param context the context to reset.
	 * @param reset the type of reset to perform.
	 * @throws DebugException if connection is not active. 
	 */
	void reset(IExecutionContext context, ICapabilityKey<Boolean> reset) throws DebugException;
}
