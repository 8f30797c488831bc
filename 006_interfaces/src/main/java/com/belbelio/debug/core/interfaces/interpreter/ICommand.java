package com.belbelio.debug.core.interfaces.interpreter;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * A command of an interpreter.
 *
 * @param <S> the state of the interpreter that runs the command
 */
public interface ICommand<S extends IInterpreterState>
{
    /**
     * Executes the command.
     *
     * @param connection the connection to the target
     * @param execContext the execution context the command runs in, or null
     * @param state the state of the interpreter
     * @return the result of the command
     * @throws DebugException if the command fails
     */
    ICommandResult execute(IConnection connection, IExecutionContext execContext, S state) throws DebugException;
}
