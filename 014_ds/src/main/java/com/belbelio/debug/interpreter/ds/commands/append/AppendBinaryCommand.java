package com.belbelio.debug.interpreter.ds.commands.append;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractParentCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * This implements the ARM DS 'append binary' command.
 *
 */
public class AppendBinaryCommand extends AbstractParentCommand
{

    /**
     * Create an instance of append binary command. DO NOT CALL!
     * @param pe command parsed from command line.
     * @param handle handle of the command, used to access the
     *               command factory.
     */
    public AppendBinaryCommand (ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    /**
     * Execute the command.
     * @param conn connection.
     * @param state debugger state.
     */

    @Override
    protected ICommandResult executeThisCommand(IConnection conn,
                                                IExecutionContext execContext,
                                                DSInternalState state)
        throws PropertyException, DebugException
    {
        // This command always records an argument-required error. It is added before delegating,
        // so the result returned by the parent handling already carries it.
        getCommandResult().addError(new DSException(Messages.ARGUMENT_REQUIRED.format()));

        // The parent's result is returned unchanged, with the error queued above.
        return super.executeThisCommand(conn, execContext, state);
    }

}
