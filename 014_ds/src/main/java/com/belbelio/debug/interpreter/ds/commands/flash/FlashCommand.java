package com.belbelio.debug.interpreter.ds.commands.flash;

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
 * Parent class for all flash commands.
 */
public class FlashCommand extends AbstractParentCommand
{
    /** 
     * 
     * @param pe parsed command
     * @param handle handle
     */
    public FlashCommand(ParsedCommand pe, ICommandHandle handle) {
        // A bare "flash" with no sub-command is not valid on its own; see executeThisCommand.
        super(pe, handle);
    }

    /**
     * Executes the bare "flash" command, which reports that too few parameters were given.
     * 
     * @param context the connection
     * @param execContext the execution context
     * @param state the interpreter state 
     *
     * @throws DSException if the command fails 
     * @throws PropertyException if a property error occurs 
     * @throws DebugException if a debug error occurs 
     * @return command result
     */
    @Override
    protected ICommandResult executeThisCommand(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException, PropertyException, DebugException
    {
        // The error is added before delegating, so whatever result the parent returns already
        // holds it.
        getCommandResult().addError(new DSException(Messages.TOO_FEW_PARAMETERS.format()));
        return super.executeThisCommand(context, execContext, state);
    }

}
