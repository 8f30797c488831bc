package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * Connection sub-interface that provides stepping operations.
 */
public interface IStep
{
	/**
	 * Step the selected execution contexts.
	 *
	 * @param selectedExecutionContexts A list of selected execution contexts.
	 * @param numSteps Number of steps to make. Negative value indicates stepping in reverse execution direction (backwards in time).
	 * @throws DebugException if connection is not active, or step instruction could not be sent to the target.
	 */
	public void step(@NonNull List<IExecutionContext> selectedExecutionContexts, int numSteps) throws DebugException;
}
