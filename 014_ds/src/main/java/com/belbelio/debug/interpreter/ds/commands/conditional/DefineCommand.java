package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.CommandNotFoundException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 * Delegate class to handle the 'DEFINE' and other flow control definition
 * commands
 */
public class DefineCommand extends FlowControlCommand
{
    /**
     * Set by validate from the single argument, and null until validate has run. DocumentCommand
     * reads it too.
     */
    protected String commandName;

    public DefineCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext executionContext, DSInternalState state)
            throws DSException
    {
        DSScopeState scopeState = state.getCurrentScopeState();
        int oldScope = scopeState.getScopeDepth();

        // Only a DEFINE at depth 0 starts a definition. A nested DEFINE is saved for the enclosing
        // scope and raises the depth, so its own END does not close that scope.
        if (oldScope == 0)
        {
            // Redefining a user-defined command is allowed; only built-ins are refused. An unknown
            // name throws CommandNotFoundException, which is the normal case for a new command.
            try
            {
                ICommandHandle oldCommand =
                    state.getInterpreter().getCommandFactory().lookupCommand(commandName);
                if (oldCommand != null && oldCommand.isBuiltin())
                {
                    String canonicalName = oldCommand.getCanonicalHandle().getName();
                    throw new DSException(Messages.CANNOT_REDEFINE_BUILTIN_COMMAND.format(canonicalName));
                }
            }
            catch (CommandNotFoundException e)
            {
                // all fine, not a command currently, so ok
            }

            // Depth 1 makes the matching END the one that returns to zero. That END runs
            // DefineCommandEndAction with the commands saved in between.
            scopeState.updateScope(1);
            scopeState.setEndAction(new DefineCommandEndAction(commandName));
        }
        else
        {
            scopeState.addCommand(getCanonicalText());
            scopeState.updateScope(1);
        }

        return getCommandResult();
    }

    @Override
    public void validate(IConnection context) throws DSException
    {
        // DEFINE is also handled by the DocumentCommand class
        List<Parameter> params = getParameters();
        if (params.size() != 1)
        {
            throw new DSException(Messages.BAD_NUMBER_OF_ARGS.format(getCommandText(), 1));
        }
        commandName = params.get(0).getValue();
    }
}
