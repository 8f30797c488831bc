package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Connection sub-interface that provides stop operations.
 */
public interface IStop
{
	/**
	 * Halt the running execution context.
	 *
	 * @param context the process to halt.
	 * @throws DebugException if connection is not active, or a stop instruction could not be sent to the target.
	 */
	public void stop(@NonNull IExecutionContext context) throws DebugException;
}
