package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IScriptEnvironment;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.DSInterpreter;
import com.belbelio.debug.interpreter.ds.Messages;

import java.util.Collections;
import java.util.List;

/**
 * Handle test for the end of the IF clause. Works out which block of code to execute. Also handles ELSE statements.
 *
 *
 */
public class IfEndAction extends ConditionalEndAction
{
    /**
     * Commands collected before the ELSE, or null when no ELSE has been seen.
     */
    private List<String> ifCommands;

    public IfEndAction(String expr)
    {
        super(expr);
    }

    @Override
    public void performScopeEndAction(DSInterpreter interpreter, IConnection context,
            IExecutionContext executionContext) throws DebugException
    {
        DSInternalState state = interpreter.getState();
        DSScopeState scopeState = state.getCurrentScopeState();
        // After an ELSE, the buffer holds only the else branch.
        List<String> commands = scopeState.removeCommands();
        boolean perform;
        try
        {
            ISymbolContext symbolContext = state.getSymbolContext(executionContext);
            perform = executeBody(symbolContext);
        }
        catch (DebugException de)
        {
            // Wraps the failure with the expression text so the user can see which condition
            // failed.
            throw new DebugException(Messages.EXECUTING_IF_EXPRESSION_FAILED.format(expr), de);
        }

        // True with ELSE runs ifCommands, and true without ELSE runs the whole buffer. False with
        // ELSE runs the buffer, which is the else branch, and false without ELSE runs nothing.
        if (perform)                            // the 'if' expression was true
        {
            if (ifCommands != null)             // were there saved commands from before the ELSE statement was encountered?
            {
                commands = ifCommands;
            }
        }
        else                                    // the 'if' expression was false
        {
            if (ifCommands == null)             // no saved commands from before the ELSE statement
            {
                commands = Collections.emptyList();
            }
        }

        IScriptEnvironment env = interpreter.getSharedState().getScriptStack().getCurrentEnvironment();
        try
        {
            // The branch runs in a new script-environment scope, and the finally block pops it
            // even when a command fails.
            env.pushScope();

            for (String command : commands)
            {
                // The first error from any command stops the remaining commands and propagates.
                ICommandResult result = interpreter.executeLine(command, executionContext, false);
                DebugException error = getException(result);
                if (error != null)
                    throw error;
            }
        }
        finally
        {
            env.popScope();
        }
    }

    @Override
    public void handleConditionalActionException(
            ConditionalActionException ce, DSInterpreter interpreter) throws ConditionalActionException
    {
        if (ce.getAction() == ConditionalActionException.ActionKind.ELSE)
        {
            DSInternalState state = interpreter.getState();
            DSScopeState scopeState = state.getCurrentScopeState();
            if (scopeState.getScopeDepth() != 1)
            {
                // The else is not in this if, so ignore it
                return;
            }
            if (ifCommands != null)
            {
                // There can only be one "else" inside each if
                throw new ConditionalActionException(Messages.MISPLACED_ELSE.format(), null);
            }
            // Everything saved so far becomes the true branch, and the buffer now collects the
            // else branch.
            ifCommands = scopeState.removeCommands();
        }
        else
        {
            // Not an else, so pass it on
            throw ce;
        }
    }

}
