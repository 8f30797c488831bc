package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Connection sub-interface that provides run operations.
 */
public interface IRun
{
	/**
	 * Asynchronously request that execution run from the point where it is specified by the context.
	 *
	 * @param context the context to run.
	 * @throws DebugException if connection is not active, process is not stopped, or a run instruction could not be sent to the target.
	 */
	public void run(@NonNull IExecutionContext context) throws DebugException;
}
