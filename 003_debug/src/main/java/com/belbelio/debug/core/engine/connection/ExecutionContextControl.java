package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.engine.execution.AbstractExecutionContextControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;

/**
 * Execution context control for a debug connection.
 */
public class ExecutionContextControl extends AbstractExecutionContextControl
{
    /**
     * Constructor.
     *
     * @param connection the underlying connection on which the execution
     * context control is being constructed.
     */
    public ExecutionContextControl(IConnection connection)
    {
        // All behaviour comes from AbstractExecutionContextControl; this class only binds it to
        // the given connection.
        super(connection);
    }
}
