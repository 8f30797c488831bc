/*
 * Passes each execution status through unchanged, pairing it with whether the context still has
 * pending instruction actions in the run-control state that AbstractFilter exposes to subclasses.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;

public class InstructionCountFilter extends AbstractFilter
{

    public InstructionCountFilter(ConnectionRunControl control)
    {
        super(control);
    }

    @Override
    public ExecutionStatusFilterResult filterStatus(IExecutionStatus event)
        throws DebugException
    {
        return new ExecutionStatusFilterResult(event, state.hasPendingInstructionActions(event.getExecutionContext()));
    }

}
