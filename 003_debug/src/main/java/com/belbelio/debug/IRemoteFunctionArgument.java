package com.belbelio.debug;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Represents an argument for an IRemoteFunction.
 *
 */
public interface IRemoteFunctionArgument {
    /**
     * Initializes the RemoteFunctionArgument. Must
     * be called each time the execution context changes (after each execution).
     */
    public void init(IConnection connection, IExecutionContext context) throws DebugException;

    /**
     * Gets the value of the argument. Must be called after init() has successfully been called.
     */
    public long getValue();
}
