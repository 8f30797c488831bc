package com.belbelio.debug.os.stopmode.threads;

import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * A class used to keep track of the last execution context used in the stop mode thread support
 * 
 */
public class KernelExecutionControlContext
{

    /**
     * Null until updateLastOperationExecutionContext is first called; null is also stored if
     * passed in.
     */
    private IExecutionContext lastUsedExecutionContext;

    /**
     * @return true if the last execution context used is a stop mode execution context, or if none was used yet
     */
    public boolean wasLastExecutionContextStopModeContext()
    {
        // With no operation recorded yet the answer is true; otherwise any kind other than CORE
        // counts as a stop mode context.
        return lastUsedExecutionContext == null ? true
                : lastUsedExecutionContext.getKind() != ExecutionContextKind.CORE;
    }

    /**
     * Keep track of the last execution context used.
     * 
     * @param context
     *            the execution context of the last operation
     */
    public void updateLastOperationExecutionContext(IExecutionContext context)
    {
        lastUsedExecutionContext = context;
    }
}
