package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.rddi.RDDI_Event;

/**
 * Provides base extension to execution context support for connections that support execution contexts
 * with hardware/RDDI identifiers.
 * 
 */
public interface IRealExecutionContextSupport extends IExecutionContextSupport {
    
    /**
     * This will map the event context to the execution context model
     * 
     * @param rddiEvent the event to parse
     * @return the execution context related to the event
     */
    IExecutionContext getRDDIEventContext(RDDI_Event rddiEvent);
    
    /**
     * Return the execution context related to the current hardware state.
     * @throws DebugException 
     */
    IExecutionContext getCurrentExecutionContext() throws DebugException;

    /**
     * Change the current execution context.
     * 
     * @param context the new current execution context
     * @throws DebugException 
     */
    void setCurrentExecutionContext(IExecutionContext context) throws DebugException;
}
