package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * Connection sub-interface that provides reverse step operations.
 *
 * @see IStep
 *
 */
public interface IReverseStep
{
	/**
	 * Reverse step the selected execution contexts in reverse execution.
	 *
	 * @param selectedExecutionContexts A list of selected execution contexts.
	 * @param numSteps Number of steps to make.
	 * @throws DebugException if connection is not active, or step instruction could not be sent to the target.
	 */
	public void reverseStep(@NonNull List<IExecutionContext> selectedExecutionContexts, int numSteps) throws DebugException;
}
