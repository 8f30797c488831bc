/*
 * Runs a script file with whichever interpreter the registry picks for it, and reports whether
 * that script hit any errors. validate splits the raw parameters into optional -v or /v flags, one
 * file name, and trailing arguments for the script. execute resolves and checks the file,
 * optionally marks it verbose in the shared interpreter state, and registers an error-collecting
 * listener on the target interpreter while the script runs. Any collected errors become a single
 * summary error in this command's result, while resolution and execution failures are rethrown as
 * DSException.
 */
package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreter;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.DSInterpreter;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.CommandResult;
import com.belbelio.debug.logging.ILogContext;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * A command that invokes a target script.
 *
 * @ingroup DsConsole_internal
 *
 */
public class SourceCommand extends AbstractDSCommand
{
    /** The name of the target script to source. */
    private String filename = null;

    /** Whether the script should be run in verbose mode (-v or /v). */
    private boolean verbose = false;

    /**
     * Parameters after the file name, filled by validate and passed unchanged to executeScript.
     */
    private List<String> args;
    


    public SourceCommand(ParsedCommand pc, ICommandHandle handle)
    {
        super(pc, handle);
    }

    /** The objects used to track whether errors have occurred when executing a target script. */
    private TargetScriptErrorListener listener;

    /**
     * A special-purpose interpreter listener to remember whether any errors occurred during script execution, useful to
     * determine whether subsequent commands should be cancelled.
     */
    private static class TargetScriptErrorListener implements IInterpreterListener
    {
        /** Store all errors. */
        private ICommandResult result = new CommandResult();

        /** {@inheritDoc} */
        public synchronized void commandExecuted(ICommandResult result, ILogContext context) {
            // Only the exception of each error message is kept, so errors from every command the
            // script runs add up in one result.
            for (ICommandMessage error : result.getErrors()) {
                this.result.addError(error.getException());
            }
        }

        /** {@inheritDoc} */
        public synchronized void handleError(DebugException e, ILogContext context) {
            result.addError(e);
        }

        /**
         * Determines whether any errors occurred.
         *
         * @return @c true if no errors have yet been reported, or @c false otherwise.
         */
        public synchronized boolean isErrorFree() {
            return !result.hasErrors();
        }

        /** Gets the errors seen this far and clears them. */
        public synchronized ICommandResult getCommandResultAndClear() {
            // Hands back the accumulated errors and starts a fresh result, so a later run sees
            // none of these.
            ICommandResult res = result;
            result = new CommandResult();
            return res;
        }
    }

    /** Always thread safe. */
    @Override
    public boolean isThreadSafe() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException {
        try {
            // parsePath can throw IOException, which the catch below turns into the same no-file
            // error as a missing or unreadable file.
            File file = state.parsePath(filename);
            if (file.exists() && file.canRead()) {
                DSInterpreter interpreter = state.getInterpreter();
                if (verbose)
                {
                	// Marks this file as verbose before the interpreter is looked up and the
                	// script runs.
                	interpreter.getSharedState().setVerbose(file);
                	
                }
                
                IInterpreter<?> targetInterpreter = interpreter.getInterpreterRegistry().getInterpreter(file);
                // The state is offered a new listener and returns the one to use; the cast needs
                // it to be a TargetScriptErrorListener.
                listener = (TargetScriptErrorListener) state.getSourceCommandListener(new TargetScriptErrorListener());
                // The return value of addListener decides which call owns the listener: only if it
                // was added here is it removed and drained in the finally block.
                boolean listenerAddedHere = targetInterpreter.addListener(listener);
                try {
                    targetInterpreter.executeScript(file, execContext, true, args);
                } finally {
                    if (listenerAddedHere) {
                        targetInterpreter.removeListener(listener);
                        // The script's individual errors are drained and replaced by one summary
                        // error naming the file's absolute path.
                        ICommandResult res = listener.getCommandResultAndClear();
                        if (res.hasErrors()) {
                            getCommandResult().addError(
                                    new DebugException(Messages.SOURCED_SCRIPT_FAILED.format(file.getAbsolutePath())));
                        }
                    }
                }
                // Script errors are reported through the returned result, not thrown.
                return getCommandResult();
            } else {
                throw new DSException(Messages.NO_FILE_OR_DIR.format(filename));
            }
        } catch (IOException e) {
            throw new DSException(Messages.NO_FILE_OR_DIR.format(filename), e);
        } catch (DSException e) {
            // DSExceptions, such as the missing-file error above, are passed out unchanged instead
            // of being wrapped as a script execution failure.
            throw e;
        } catch (DebugException e) {
            // Other debug failures from the lookup or the run are wrapped with a generic script
            // execution failure message.
            throw new DSException(Messages.SCRIPT_EXECUTION_FAILED, e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void validate(IConnection context) throws DSException {
        List<Parameter> params = getRawParameters();
        if (params.size() == 0) {
            throw new InvalidParametersException(Messages.SOURCE_NEEDS_FILE);
        }
        
        boolean afterFileName = false;
        args = new LinkedList<String>();
        for (Parameter param : params) {
        	
        	// Example: "-V s.ds a -v" gives verbose true, file name s.ds and args [a, -v], because
        	// flags are only recognised before the file name.
        	if (!afterFileName)
        	{
        	
	        	if (param.getValue().toLowerCase().equals("-v") || param.getValue().toLowerCase().equals("/v"))
	        	{
	        		verbose = true;
	        	}
	        	else if (filename == null) {
	                filename = param.getValue();
	                afterFileName = true;
	                
	            }
	        	else
	        	{
	        		throw new InvalidParametersException(Messages.SOURCE_NEEDS_FILE);
	        	}
        	}
        	else if (afterFileName)
        	{
        		args.add(param.getValue());
        	}
            
        }
        // Reached with no file name only when every parameter was a flag, e.g. "-v /v".
        if (filename == null) {
            throw new InvalidParametersException(Messages.SOURCE_NEEDS_FILE);
        }
    }
}
