package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * An interface that can be implemented to inspect or modify the execution status
 * when execution stops.
 * <p>
 * The implementation of the interface can be added to an {@link IRunControl} with
 * {@link IRunControl#addStopFilter(IExecutionStatusFilter, com.belbelio.debug.core.interfaces.events.IFilterPriority)}.
 */
public interface IExecutionStatusFilter
{

 /**
  * Take the given status, and execute actions based on the status.
  * <p>
  * Depending on the returned result, execution may need to continue after this
  * execution status becomes stopped.
  * 
  * @param status
  * @return
  * @throws DebugException
  */
 ExecutionStatusFilterResult filterStatus(IExecutionStatus status) throws DebugException;
}
