/*
 * Runs the script attached to a user breakpoint when a BreakpointHitEvent arrives. observeEvent
 * skips breakpoints with no script or a blank one. executeBreakScript resolves the path through
 * the shared DSInternalState, picks an interpreter for the file from the DS interpreter's registry
 * and runs it with the breakpoint's arguments. A private listener is attached for that run to
 * count executed commands and collect their errors. Failures are reported through the log rather
 * than thrown back to the caller.
 */
package com.belbelio.debug.interpreter.ds;

import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreter;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.interpreters.commands.CommandResult;
import com.belbelio.debug.logging.ILogContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.io.IOException;

public class BreakpointHitEventObserver implements IEventObserver<BreakpointHitEvent>
{
    private final DSInternalState state;
    
    public BreakpointHitEventObserver(DSInternalState state)
    {
        this.state = state;
    }
    
    /**
     * Invoked when a breakpoint has been hit; runs the breakpoint's script, if any.
     */
    @Override
    public void observeEvent(BreakpointHitEvent event)
    {
        try
        {
            IUserBreakpoint ubp = event.getBreakpoint();
            // A null or whitespace-only script name means there is no script, so nothing runs.
            if (ubp.getScript() != null && !ubp.getScript().trim().isEmpty()) executeBreakScript(ubp);
        }
        catch (DebugException de)
        {
            // Missing files and I/O failures arrive here as DebugException and are only logged;
            // observeEvent itself does not throw them.
            LogFactory.getLog(BreakpointHitEventObserver.class).error(de);
        }
    }
    
    private void executeBreakScript(IUserBreakpoint ubp) throws DebugException
    {
        String filename = ubp.getScript();
        
        LOG.info(Messages.EXECUTE_BREAK_SCRIPT.format(filename));
        
        File file = state.parsePath(filename);
        // A path that does not exist or cannot be read falls through to the NO_FILE_OR_DIR
        // exception below.
        if (file.exists() && file.canRead())
        {
            DSInterpreter interpreter = state.getInterpreter();
            
            interpreter.getSharedState().setVerbose(file);
            IInterpreter<?> targetInterpreter = interpreter.getInterpreterRegistry().getInterpreter(file);
            
            TargetScriptErrorListener listener = new TargetScriptErrorListener();
            targetInterpreter.addListener(listener);
            try
            {
                targetInterpreter.executeScript(file, null, false, ubp.getScriptArgs());
            }
            catch (IOException e)
            {
                throw new DebugException(Messages.BREAK_SCRIPT_FAILED_IO.format(filename));
            }
            finally
            {
                // Done in finally so the listener is removed from the target interpreter even when
                // executeScript throws.
                targetInterpreter.removeListener(listener);
            }
            
            // Script errors are logged with the number of callbacks seen, not thrown; e.g. two
            // successful commands plus one handleError call give a count of 3.
            if (listener.isErrorFree() == false)
            {
                LOG.error(new DebugException(Messages.ERROR_EXECUTING_BREAK_SCRIPT.format(listener.getNoLinesExecuted())));
            }
            return;
        }

        throw new DebugException(Messages.NO_FILE_OR_DIR.format(filename));
    }
    
    /**
     * Counts every callback as one executed line, whether it comes through commandExecuted or
     * handleError, and copies each reported error into a local CommandResult.
     */
    private static class TargetScriptErrorListener implements IInterpreterListener
    {
        ICommandResult targetResult;
        int linesExecuted;
        
        TargetScriptErrorListener()
        {
            this.targetResult = new CommandResult();
        }

        @Override
        public void commandExecuted(ICommandResult result, ILogContext context)
        {
            for (ICommandMessage error : result.getErrors())
            {
                targetResult.addError(error.getException());
            }
            ++linesExecuted;
        }

        @Override
        public void handleError(DebugException e, ILogContext context)
        {
            targetResult.addError(e);
            ++linesExecuted;
        }
        
        public boolean isErrorFree()
        {
            return !targetResult.hasErrors();
        }
        
        public int getNoLinesExecuted()
        {
            return this.linesExecuted;
        }
    }
    
    private static final Log LOG = LogFactory.getLog(BreakpointHitEventObserver.class);
}
