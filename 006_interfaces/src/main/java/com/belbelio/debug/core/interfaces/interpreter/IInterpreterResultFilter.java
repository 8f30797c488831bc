package com.belbelio.debug.core.interfaces.interpreter;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Filters the results and errors before they reach the interpreter listeners.
 */
public interface IInterpreterResultFilter
{
    /**
     * @param result a command result
     * @return the result to pass on, or null to drop it
     */
    ICommandResult filterEvent(ICommandResult result);

    /**
     * @param e an error
     * @return the error to pass on, or null to drop it
     */
    DebugException filterError(DebugException e);
}
