/*
 * Closes a block by lowering the shared scope depth. The END that matches the outermost opener
 * runs that block's end action. An END of a nested block is saved as text, so the nested block can
 * be closed again when the saved lines are replayed.
 */
package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * The 'end' and '}' command.
 *
 */
public class EndCommand extends FlowControlCommand
{
    public EndCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext executionContext, DSInternalState state)
            throws DebugException
    {
        DSScopeState scopeState = state.getCurrentScopeState();
        int oldDepth = scopeState.getScopeDepth();

        // An END with no open block is an error and leaves the depth unchanged.
        if (oldDepth <= 0)
        {
            throw new DSException(Messages.END_AT_TOP_LEVEL);
        }
        scopeState.updateScope(-1);

        // Here the depth has just gone from 1 to 0, so the end action is taken out of the scope
        // state before it runs, and it runs with the depth already at zero.
        if (oldDepth == 1)
        {
            // modes off because back to zero
            ScopeEndAction action = scopeState.removeEndAction();
            action.performScopeEndAction(state.getInterpreter(), context, executionContext);
        }
        else
        {
            scopeState.addCommand(getCanonicalText());
        }

        return getCommandResult();
    }

    @Override
    public boolean isThreadSafe()
    {
        return false;
    }
}
