/*
 * Provides thread control for the Linux layer by forwarding to the connection's execution context
 * support, which the constructor fetches once. The active list is exactly what that support
 * reports, with no filtering of terminated contexts here. LinuxOSAbstraction treats a
 * FeatureNotSupportedException from construction as thread support being unavailable.
 */
package com.belbelio.debug.os.linux;

import com.belbelio.debug.core.engine.execution.AbstractExecutionContextControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

public class LinuxThreadControl extends AbstractExecutionContextControl
{
    private final IExecutionContextSupport execContextSupport;

    public LinuxThreadControl(final IConnection connectable) throws DebugException
    {
        super(connectable);
        execContextSupport = connectable.getExecutionContextSupport();
    }

    @Override
    public List<IExecutionContext> listActiveExecutionContexts() throws DebugException
    {
        return execContextSupport.listExecutionContexts();
    }

    @Override
    public boolean isExecutionContextTerminated(final IExecutionContext execContext) throws DebugException
    {
        // The terminated check is answered entirely by the connection's support object.
        return execContextSupport.isExecutionContextTerminated(execContext);
    }

}
