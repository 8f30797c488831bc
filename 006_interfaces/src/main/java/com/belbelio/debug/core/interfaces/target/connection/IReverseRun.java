package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Connection sub-interface that provides reverse run operations.
 *
 * @see IReverseStep
 *
 */
public interface IReverseRun
{
	/**
	 * Run execution backwards until execution hits a breakpoint.
	 *
	 * @param context the context to run.
	 * @throws DebugException if connection is not active, or a run instruction could not be sent to the target.
	 */
	public void reverseRun(@NonNull IExecutionContext context) throws DebugException;
}
