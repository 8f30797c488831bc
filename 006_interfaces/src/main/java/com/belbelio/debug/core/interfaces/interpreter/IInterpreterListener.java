package com.belbelio.debug.core.interfaces.interpreter;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.logging.ILogContext;

/**
 * Observes the commands that an interpreter executes.
 */
public interface IInterpreterListener
{
    /**
     * Called with the result of each executed command.
     *
     * @param result the result of the command
     * @param context the script location of the command, or null
     */
    void commandExecuted(ICommandResult result, ILogContext context);

    /**
     * Called with an error raised while executing.
     *
     * @param debugException the error
     * @param context the script location of the error, or null
     */
    void handleError(DebugException debugException, ILogContext context);

    /**
     * @return true if the listener has seen no error
     */
    boolean isErrorFree();
}
