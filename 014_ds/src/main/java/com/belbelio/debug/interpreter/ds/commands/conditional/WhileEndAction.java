/*
 * Runs a while loop when its scope closes. The body lines collected for the scope are taken once.
 * The expression is then re-evaluated before each pass, and the lines are replayed through the
 * interpreter until it is false. Each pass runs inside its own pushed script scope, and a progress
 * job reports on the loop and lets it be cancelled between lines. Break and continue arrive as
 * ConditionalActionException results from the body lines; any other error ends the loop and
 * propagates.
 */
package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IScriptEnvironment;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInterpreter;
import com.belbelio.debug.interpreter.ds.Messages;

import java.util.List;

public class WhileEndAction extends ConditionalEndAction
{

    public WhileEndAction(String expr)
    {
        super(expr);
    }

    @Override
    public void performScopeEndAction(DSInterpreter interpreter, IConnection context, IExecutionContext execContext) throws DebugException
    {
        IUpdatableProgressMonitor job = new ProgressJob(context, Messages.EXECUTING_WHILE_LOOP.format(expr));
        // Fetched once, before the first condition check, so every pass replays the same list of
        // lines.
        List<String> commands = interpreter.getState().getCurrentScopeState().removeCommands();

        // Long.MAX_VALUE is given as the total because the number of passes isn't known in
        // advance.
        job.start(Long.MAX_VALUE);
        try
        {
            IScriptEnvironment env = interpreter.getSharedState().getScriptStack().getCurrentEnvironment();
            while (shouldPerform(interpreter, execContext, job))
            {
                try
                {
                    // Pushed for each pass and popped in the finally below, so names declared in
                    // the body last for one pass only, and the scope is popped on break or error
                    // too.
                    env.pushScope();
                    for (String command : commands)
                    {
                        // Cancellation is checked before each line as well as before each
                        // condition test.
                        if (job.isCancelled())
                        {
                            throw new DebugException(Messages.LOOP_CANCELLED.format(expr));
                        }
                        ICommandResult result = interpreter.executeLine(command, execContext, false);
                        DebugException error = getException(result);
                        try
                        {
                            if (error != null)
                            {
                                throw error;
                            }
                        }
                        catch (ConditionalActionException ce)
                        {
                            // Break returns straight out of the loop, still popping the scope and
                            // finishing the job. Continue leaves the switch and then the for loop,
                            // skipping the rest of this pass. Any other action goes on to the next
                            // line.
                            switch (ce.getAction())
                            {
                                case LOOP_BREAK:
                                    error = null;
                                    return;
                                case LOOP_CONTINUE:
                                    error = null;
                                    break;
                                default:
                                    continue;
                            }
                            // skip the remaining commands of this iteration
                            break;
                        }
                    }
                }
                finally
                {
                    env.popScope();
                }
            }
        }
        finally
        {
            job.done();
        }
    }

    /**
     * Throws if cancelled; otherwise evaluates the expression against the current symbol context
     * and wraps any evaluation failure in a message naming the expression.
     */
    private boolean shouldPerform(DSInterpreter interpreter, IExecutionContext execContext, IUpdatableProgressMonitor job) throws DebugException
    {
        if (job.isCancelled())
        {
            throw new DebugException(Messages.LOOP_CANCELLED.format(expr));
        }
        try
        {
            return executeBody(interpreter.getState().getSymbolContext(execContext));
        }
        catch (DebugException de)
        {
            throw new DebugException(Messages.EXECUTING_IF_EXPRESSION_FAILED.format(expr), de);
        }
    }

}
