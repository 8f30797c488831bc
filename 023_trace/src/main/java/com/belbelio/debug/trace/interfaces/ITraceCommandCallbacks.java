/*
 * Lets trace commands ask the host for the current execution context and working directory; either
 * call may throw DebugException.
 */
package com.belbelio.debug.trace.interfaces;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.File;

public interface ITraceCommandCallbacks
{
    public IExecutionContext getExecutionContext() throws DebugException;

    public File getCurrentWorkingDirectoy() throws DebugException;
}
