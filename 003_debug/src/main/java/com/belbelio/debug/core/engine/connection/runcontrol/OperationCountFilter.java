/*
 * Counts down the operations left to perform on a context each time it stops. While some remain,
 * temporary breakpoints are removed and the same operation action is queued again, and the status
 * is returned paired with true; semihosting stops are returned paired with false without consuming
 * a count.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class OperationCountFilter extends AbstractFilter
{

    public OperationCountFilter(ConnectionRunControl conrun)
    {
        super(conrun);
    }

    @Override
    public ExecutionStatusFilterResult filterStatus(IExecutionStatus event)
        throws DebugException
    {

        // A semihosting suspension is not the end of an operation, so the count is left as it is.
        if (event.isSuspendedDueToSemihostingOperation())
        {
            return new ExecutionStatusFilterResult(event, false);
        }

        IExecutionContext execContext = event.getExecutionContext();
        int numOpts = state.getNumberOfOperations(execContext);
        // The count is decremented before the test. Example: 3 becomes 2, so the action is queued
        // again and true is returned; 1 becomes 0 and false is returned; 0 becomes -1, which also
        // gives false.
        state.setNumberOfOperations(event.getExecutionContext(), --numOpts);

        if (numOpts > 0)
        {
            // There are still instructions to step
            runControl.removeTemporaryBreakpoints(execContext);
            state.pushInstructionAction(execContext, state.getOperationAction(execContext));
        }

        return new ExecutionStatusFilterResult(event, numOpts > 0);
    }

}
