/*
 * Starts a DOCUMENT block, which records lines as the help text of an existing user command. At
 * depth zero it looks up the command named by the single parameter that the inherited
 * DefineCommand.validate stores in commandName. It rejects builtins, raises the depth to one and
 * installs a DocumentCommandEndAction. The matching END then hands the saved lines to that action.
 */
package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Handle the DOCUMENT defined command.
 *
 */
public class DocumentCommand extends DefineCommand
{

    public DocumentCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext executionContext, DSInternalState state)
            throws DSException
    {
        DSScopeState scopeState = state.getCurrentScopeState();
        int oldScope = scopeState.getScopeDepth();

        // Depth zero means this DOCUMENT opens the block; at any greater depth it is body text of
        // an enclosing block.
        if (oldScope == 0)
        {
            // the define being documented
            ICommandHandle command =
                    state.getInterpreter().getCommandFactory().lookupCommand(commandName);

            if (command != null && command.isBuiltin())
            {
                String canonicalName = command.getCanonicalHandle().getName();
                // Help text of a builtin command cannot be replaced this way, so the block is
                // refused before the depth changes.
                throw new DSException(Messages.CANNOT_DOCUMENT_BUILTIN.format(canonicalName));
            }

            scopeState.updateScope(1);
            scopeState.setEndAction(new DocumentCommandEndAction(command));
        }
        else
        {
            // Nested inside another block: saved for that block, with its own END counted.
            scopeState.addCommand(getCanonicalText());
            scopeState.updateScope(1);
        }

        return getCommandResult();
    }
}
