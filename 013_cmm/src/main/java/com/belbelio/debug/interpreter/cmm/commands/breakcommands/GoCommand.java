/*
 * Resumes execution of the interpreter's current execution context through the connection's run
 * control. The command accepts no parameters. When the connection offers no run control, the
 * command does nothing and returns its result unchanged.
 */
package com.belbelio.debug.interpreter.cmm.commands.breakcommands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;

import java.text.MessageFormat;

public class GoCommand extends AbstractBreakCommand
{
    @Override
    protected void doInitialize() throws IllegalArgumentException
    {
        // Nothing to do.
    }  
    
    @Override
    protected void parseParameters(Parameter[] parameters) throws IllegalArgumentException
    {
        // Any parameter at all is rejected, and the message quotes the command's own text, for
        // example "go x" fails here.
        if (parameters.length > 0) 
        {
            throw new IllegalArgumentException(MessageFormat.format("\"{0}\": Invalid number of parameters.", toString()));
        }
    }

    @Override
    public ICommandResult executeImpl(IConnection context, CMMInternalState state) throws CMMException
    {
        try
        {
            // With no run control available, the command succeeds silently rather than raising an
            // error.
            if (context.getRunControl() != null)
            {
                // Get the current execution context.
                IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();
                
                // Run.
                context.getRunControl().run(execContext, true);
            }
        }
        catch (DebugException e)
        {
            // A debug failure during run is wrapped with the generic go-failed message, keeping
            // the original exception as its cause.
            throw new CMMException(Messages.GO_FAILED, e);
        }

        return getCommandResult();
    }

}
