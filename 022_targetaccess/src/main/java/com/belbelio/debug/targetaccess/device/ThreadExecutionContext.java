/*
 * Execution context for a user thread on a DTSL device; its name is built from its numeric
 * identifier and its kind is always USER_THREAD.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.dtsl.interfaces.IDevice;

/**
 * Extended execution context for a user thread context.
 */
public class ThreadExecutionContext extends ExecutionContextBase
{
    ThreadExecutionContext(final long identifier, final IDevice device)
    {
        super(identifier, device);
    }

    @Override
    public String getName()
    {
        // For identifier 42 the name is "Thread 42".
        return new StringBuilder().append("Thread ").append(this.getIdentifier()).toString();
    }

    @Override
    public ExecutionContextKind getKind()
    {
        return ExecutionContextKind.USER_THREAD;
    }

}
