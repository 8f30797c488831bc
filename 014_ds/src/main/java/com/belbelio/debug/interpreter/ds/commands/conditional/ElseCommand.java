/*
 * Handles ELSE while an IF block is being recorded. An ELSE at depth one belongs to the outermost
 * IF and is thrown as a ConditionalActionException, which IfEndAction uses to split the saved
 * lines into the true branch. A deeper ELSE belongs to a nested IF and is saved as text for
 * replay.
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
 * Implement the else command
 *
 */
public class ElseCommand extends FlowControlCommand
{

    public ElseCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public void validate(IConnection context, DSInternalState state) throws DSException
    {
        super.checkNoFlags();
        if (getRawParameters().size() > 0)
        {
            throw new DSException(Messages.ARGS_NOT_ALLOWED.format(getCommandText()));
        }
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext executionContext, DSInternalState state)
            throws DebugException
    {
        DSScopeState scopeState = state.getCurrentScopeState();
        int oldScope = scopeState.getScopeDepth();
        // Depth 0 is outside any block and depth 1 is inside the outermost IF. For example, in "if
        // x; a; else; b; end" the ELSE at depth 1 makes IfEndAction keep the saved [a] as the IF
        // branch, and b is then saved for the false case.
        if (oldScope <= 1)
        {
            throw new ConditionalActionException(Messages.ELSE_NOT_INIF.format(),
                    ConditionalActionException.ActionKind.ELSE);
        }
        scopeState.addCommand(getCanonicalText());

        return getCommandResult();
    }

    @Override
    public boolean isFlowControlCommand()
    {
        return super.isFlowControlCommand();
    }
}
