package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Decides whether moving from one source location to another counts as a completed high-level
 * step. Implementations define what counts.
 */
public interface HighLevelStepCriteria
{
    /**
     * Inspects the source locations on the execution context to determine whether a step has occurred.
     * 
     * @param execContext The execution context being stepped.
     * @param fromLocation The source location from which a step is attempted - initial location
     * @param toLocation The source location to which a step is attempted - suspend location
     * 
     * @return true if the step has occurred
     * @throws DebugException if the check failed.
     * 
    */
    public boolean hasStepped(IExecutionContext execContext, ISourceLocation fromLocation, ISourceLocation toLocation)
            throws DebugException;
}
