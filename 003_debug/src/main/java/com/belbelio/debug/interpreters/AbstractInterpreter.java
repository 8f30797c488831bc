package com.belbelio.debug.interpreters;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommand;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreter;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterState;
import com.belbelio.debug.core.interfaces.interpreter.IScript;
import com.belbelio.debug.core.interfaces.interpreter.IScriptStack;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreters.listeners.AggregatingInterpreterListener;
import com.belbelio.debug.interpreters.listeners.CLIInterpreterListener;
import com.belbelio.debug.logging.ILogContext;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Abstract class providing useful common services to interpreters in the UPS
 *
 * @param <C> the specific command implementation for this interpreter
 * @param <S> the specific state object for this interpreter
 *
 */
public abstract class AbstractInterpreter<C extends ICommand<S>, S extends IInterpreterState>
    implements IInterpreter<C> {

    /**
     * List of listeners observing this interpreter.
     */
    protected final AggregatingInterpreterListener listeners =
        new AggregatingInterpreterListener();

    /**
     * Interpreter state (not thread-safe)
     */
    protected S state;

    /**
     * Defaults to false, so an error inside a script stops that script.
     */
    private boolean continueOnError;

    private final SessionListener sessionListener = new SessionListener();

    /**
     * @return if interpreter should keep processing following an error
     */
    public boolean continueOnError() {
        return continueOnError;
    }

    /**
     * Configure interpreter continue on error state.
     *
     * @param continueOnError True if subsequent commands should keep being executed when an error is encountered
     */
    public void setContinueOnError(boolean continueOnError) {
        this.continueOnError = continueOnError;
    }

    /**
     * Keeps track of any errors that have occured during the session.
     */
    private static class SessionListener extends CLIInterpreterListener {

        @Override
        public boolean isErrorFree() {
            // Reports true whatever hasError holds. Session errors are read only through
            // sessionErrorFree().
            return true;
        }

        @Override
        public void commandExecuted(ICommandResult result, ILogContext context) {
            // loop through all messages looking for error
            for(ICommandMessage info : result.getMessages()) {
                // A single ERROR-severity message in a result is enough to mark the session.
                if(info.getSeverity() == ICommandMessage.Severity.ERROR) {
                    hasError = true;
                }
            }
        }

        @Override
        public void handleError(DebugException debugException, ILogContext context) {
           hasError = true;
        }

        public boolean sessionErrorFree() {
            return !hasError;
        }
    }

    public AbstractInterpreter(String scriptExtension) {
        // Registered at construction, so errors from the very first command are recorded.
        listeners.addListener(sessionListener);
    }

    /**
     * Add a listener to be notified of command events during execution
     * @param l listener to add (must not be {@code null})
     * @return whether the listener was added (no duplicates allowed)
     */
    public boolean addListener(IInterpreterListener l) {
        return listeners.addListener(l);
    }

    /**
     * Remove a previously added listener to be notified of command events during execution.
     *
     * @param l listener to remove (must not be {@code null})
     */
    public void removeListener(IInterpreterListener l) {
        listeners.removeListener(l);
    }

    /**
     * @return whether any of the listeners registered with the interpreter logger have encountered an error;
     *         this does not include errors only from the specific command executed
     * @see #listeners
     */
    public boolean isErrorFree() {
        return listeners.isErrorFree();
    }

    @Override
    public boolean sessionErrorFree() {
        return sessionListener.sessionErrorFree();
    }

    @Override
    public boolean hasToQuit() {
        // Without shared state there is no session to quit.
        if(getSharedState() != null)
            return getSharedState().hasToQuit();
        else
            return false;
    }

    /**
     * @return whether the interpreter has encountered some condition that prevents the current command continuing or no further
     * 			statements being executed, e.g. EOF encountered on an internal interpreter shell
     */
    public boolean hasToStop() {
        if(getSharedState() != null)
            return getSharedState().hasToStop();
        else
            return false;
    }

    /**
     * @return the internal state object for this interpreter
     */
    public S getState() {
        // This throws instead of returning null, so callers cannot use state before
        // initialisation.
        if(state != null)
            return state;
        else
            throw new IllegalStateException("state not available because connection hasn't been initialized: call initialise() first");
    }

    /**
     * Execute the specified interpreter script: to be overridden in interpreters that support scripts.
     *
     * @param scriptFile file to execute as a script
     * @param execContext symbolic context for executing the script
     * @param stack whether to continue the script when finished?
     * @throws DebugException some execution error occurred
     * @throws IOException some file read error occurred
     */
    public void executeScript(File scriptFile, IExecutionContext execContext, boolean stack) throws DebugException, IOException {
        this.executeScript(scriptFile, execContext, stack, Collections.emptyList());
    }

    /**
     * Execute the lines of a script
     *
     * @param script script to execute
     * @param execContext symbolic context for executing the script
     */
    protected void executeBatch(IScript script, @Nullable IExecutionContext execContext) throws DebugException {
        // Script lines are 1-based, up to and including getNumberOfLines().
        for(int l = 1; l <= script.getNumberOfLines(); l++) {
            String line = script.getLine(l);
            executeLine(line, execContext, true);
            // The check comes after the line has run, so the line that raised stop or quit always
            // finishes.
            boolean toBreak = hasToStop() || hasToQuit();
            if(toBreak){
                break;
            }
            // The stack's line counter only advances for lines that did not stop the batch, and
            // only when a script is on the stack.
            if(!getScriptStack().isEmpty()) getScriptStack().incrementLine();
        }
    }

    /**
     * Handles error in script execution
     * Unsets verbose flag if active and informs listeners
     * @param dse debug exception
     */
    protected void handleScriptError(DebugException dse) {
        // Verbose mode is switched off before the error is reported.
        if(getSharedState() != null)
            getSharedState().setVerbose(null);

        // report error and stack, marking where the error occurred
        ILogContext ctx = getScriptStack().getContext();
        if(dse != null) {
            listeners.handleError(dse, ctx);
        }

        // Only errors that have a script location stop execution. Interactive errors, or any error
        // with continueOnError set, leave the stop flag alone.
        if(ctx != null && ctx.getTopLocation() != null && !continueOnError()) {
            // signal that the current script should stop
            getSharedState().setToStop(true);
        }
    }

    protected IScriptStack getScriptStack(){
        return getSharedState().getScriptStack();
    }

    /**
     * @return the registry that the interpreter belongs to
     */
    public abstract InterpreterRegistry getInterpreterRegistry();

    /**
     * Check that a script contains no arguments as some kind of sanity capability to the user.
     *
     * @param args list of provided script arguments
     *
     * @throws InterpreterException if the list is non-empty
     */
    protected void checkNoScriptArgumentsGiven(List<String> args) throws InterpreterException {
        if (args.size() != 0) {
            throw new InterpreterException(Messages.SCRIPT_ARGUMENTS_NOT_SUPPORTED);
        }
    }
}
