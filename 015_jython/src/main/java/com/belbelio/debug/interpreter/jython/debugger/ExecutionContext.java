/*
 * Wraps one of the connection's execution contexts for the Jython layer and hands out services,
 * state and stack frames for it, each built on the wrapped context. create returns a proxy whose
 * calls go through EngineTaskSubmitter, so methods without the RunOutsideTheEngineThread
 * annotation run in the debug engine thread; createNotInEngineThread returns the bare object.
 * executeDSCommand first sets the interpreter registry's current context and then runs one line
 * through the DS interpreter, collecting its output with a private listener. StackFrames walks
 * frames from the top frame using the connection's stack walker and also supports Python integer
 * indexing.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreter;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;
import com.belbelio.debug.interpreters.commands.CommandResult;
import com.belbelio.debug.logging.ILogContext;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Platform;

import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.python.core.Py;
import org.python.core.PyInteger;
import org.python.core.PyObject;

/**
 * Implementation of {@link IExecutionContext}.
 */
public class ExecutionContext extends ServiceBase implements IExecutionContext {

    /**
     * The connection-level context that every query, service and frame walk in this class passes
     * to the connection.
     */
    final com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext;

    /**
     * Constructor
     *
     * @param debugger the debugger from which this execution context was obtained.
     * @param executionContext the underlying connection's execution context
     */
    ExecutionContext(@Nonnull Debugger debugger, @Nonnull com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext) {
        super(debugger);
        this.executionContext = executionContext;
    }

    /**
     * Create an Execution Context.
     *
     * @param debugger the debugger from which this execution context was obtained.
     * @param executionContext the underlying connection's execution context
     * @return an Execution Context
     */
    static IExecutionContext create(@Nonnull Debugger debugger, @Nonnull com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext) {
        ExecutionContext ec = new ExecutionContext(debugger, executionContext);
        // use the task submitter since all these methods contact the engine
        return (IExecutionContext)Proxy.newProxyInstance(Debugger.class.getClassLoader(),
            new Class[]{IExecutionContext.class}, new EngineTaskSubmitter(ec));
    }


    /**
     * Unlike create, no proxy is built, so calls on the result run in whatever thread makes them.
     */
    static ExecutionContext createNotInEngineThread(@Nonnull Debugger debugger, @Nonnull com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext) {
        return new ExecutionContext(debugger, executionContext);
    }

    /**
     * @see IExecutionContext#executeDSCommand(String)
     */
    @Override
    public String executeDSCommand(final String command) throws DebugException {
        // Fetched before the listener is attached, so a missing DS interpreter fails without
        // touching the interpreter's listener list.
        IInterpreter<?> dsInterpreter = getDSInterpreter();

        // The listener is removed in the finally block so that an exception from executeLine still
        // detaches it; otherwise it would go on collecting results from later commands run by
        // other callers.
        final DSInterpreterListener listener = new DSInterpreterListener();
        dsInterpreter.addListener(listener);
        try {
            // set the current context, then execute the command
            getConnection().execute(new IEngineTask<DebugException, Void>() {

                @Override
                public Void run() throws DebugException {
                    // The registry state is changed inside an engine task submitted to the
                    // connection rather than directly, and this must finish before executeLine
                    // runs.
                    getInterpreterRegistry().getState().setCurrentExecutionContext(executionContext);
                    return null;
                }
            });
            dsInterpreter.executeLine(command, executionContext, true);
        } finally {
            dsInterpreter.removeListener(listener);
        }
        // Success needs both no handleError call and no errors in the collected result; the
        // messages are then joined by concat, so messages "a" and "b" give "a", a line separator,
        // then "b".
        if (listener.isErrorFree()) {
            return concat(listener.result.getMessages());
        }
        // Reached when the command reported errors or handleError was called; the listener picks
        // which message to use.
        throw JythonInterpreterExceptionFactory.createJythonInterpreterException(listener.getErrorsOrDebugExceptionMsg());

    }

    /**
     * Return the interpreter for DS commands
     *
     * @return the DS interpreter
     * @throws DebugException
     */
    private IInterpreter<?> getDSInterpreter() throws DebugException {
        IInterpreter<?> dsInterpreter = getInterpreterRegistry().getInterpreter(ScriptingLanguage.DS);
        if (dsInterpreter == null) {
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.DS_INTERPRETER_NOT_AVAILABLE);
        }
        return dsInterpreter;
    }

    /**
     * A separator goes before every message except the first, so an empty list gives an empty
     * string and one message gives its text alone.
     */
    private static String concat(List<ICommandMessage> infos) {
        StringBuilder out = new StringBuilder();
        for (ICommandMessage i : infos) {
            if (out.length() > 0) {
                out.append(Platform.LS);
            }
            out.append(i.toString());
        }
        return out.toString();
    }

    /**
     * @see IExecutionContext#getBreakpointService()
     */
    @Override
    public IBreakpointService getBreakpointService() {
        return BreakpointService.create(this);
    }

    /**
     * @see IExecutionContext#getDisassembleService()
     */
    @Override
    public IDisassembleService getDisassembleService() {
        // DisassembleService.create builds a new service and proxy on every call, so nothing is
        // cached here and each call costs an allocation.
        return DisassembleService.create(this);
    }

    /**
     * @see IExecutionContext#getExecutionService()
     */
    @Override
    public IExecutionService getExecutionService() {
        return ExecutionService.create(this);
    }

    /**
     * @see IExecutionContext#getImageService()
     */
    @Override
    public IImageService getImageService() {
        return ImageService.create(this);
    }

    /**
     * @see IExecutionContext#getMemoryService()
     */
    @Override
    public IMemoryService getMemoryService() {
        return MemoryService.create(this);
    }

    /**
     * @see IExecutionContext#getRegisterService()
     */
    @Override
    public IRegisterService getRegisterService() throws FeatureNotSupportedException, DebugException {
        // The register service built here takes its symbol context from the connection for this
        // context.
        return ExecContextRegisterService.create(this);
    }

    /**
     * @see IExecutionContext#getStackFrames()
     */
    @Override
    public IStackFrames getStackFrames() throws DebugException {
        // StackFrames is an inner class, so it reads this object's context; frames are fetched
        // from the connection each time an iterator is made, not here.
        return new StackFrames();
    }

    /**
     * @see IExecutionContext#getVariableService()
     */
    @Override
    public IVariableService getVariableService() throws FeatureNotSupportedException, DebugException {
        return VariableService.createVarService(new StackFrame(this));
    }

    /**
     * @see IExecutionContext#getIdentifier()
     */
    @Override
    public String getIdentifier() throws PropertyException, DebugException {
        // The numeric identifier gets a dot and the sub-identifier appended when that property
        // exists; identifier 3 with sub-identifier 2 gives "3.2".
        String identifier = Long.toString(executionContext.getIdentifier());
        if (executionContext.getContextProperties().contains(ExecutionContextProperties.SUB_IDENTIFIER)) {
            identifier += "." + executionContext.getContextProperties().getProperty(ExecutionContextProperties.SUB_IDENTIFIER);
        }
        return identifier;
    }

    /**
     * @see IExecutionContext#getState()
     */
    @Override
    public String getState() {
        // Checks run in a fixed order and the first one that holds wins, so a context that is both
        // terminated and stopped reports TERMINATED.
        try {
            IConnection conn = getConnection();
            if (conn.isTerminated(executionContext)) {
                return "TERMINATED";
            }
            if (conn.isHeldInReset(executionContext)) {
                return "HELD IN RESET";
            }
            if (conn.isPoweredDown(executionContext)) {
                return "POWERED DOWN";
            }
            if (conn.isStopped(executionContext)) {
                return "STOPPED";
            }
            if (conn.isRunning(executionContext)) {
                return "RUNNING";
            }
            return "UNKNOWN";
        } catch (DebugException e) {
            return "DISCONNECTED";
        }
    }

    /**
     * @see IExecutionContext#getName()
     */
    @Override
    public String getName() {
        return executionContext.getName();
    }

    @Override
    public IExecutionContext.ExecutionContextKind getKind() {
        // Maps the connection's kind enum onto the interface enum; any value without its own case
        // becomes UNKNOWN.
        switch(executionContext.getKind()) {
        case CORE:
            return IExecutionContext.ExecutionContextKind.CORE;
        case KERNEL_THREAD:
            return IExecutionContext.ExecutionContextKind.KERNEL_THREAD;
        case USER_PROCESS:
            return IExecutionContext.ExecutionContextKind.USER_PROCESS;
        case USER_THREAD:
            return IExecutionContext.ExecutionContextKind.USER_THREAD;
        default:
            return IExecutionContext.ExecutionContextKind.UNKNOWN;

        }
    }
    /**
     * @see IExecutionContext#isScheduledContext()
     */
    @Override
    public boolean isScheduledContext() throws PropertyException, DebugException {
        return executionContext.isActiveContext();
    }

    /**
     * @see IExecutionContext#getSourceService()
     */
    @Override
    public ISourceService getSourceService() {
        return SourceService.create(this);
    }

    /**
     * @see IExecutionContext#getTopLevelStackFrame()
     */
    @Override
    public IStackFrame getTopLevelStackFrame() throws DebugException {
        return StackFrame.create(this);
    }

    /**
     * A {@link IInterpreterListener} used for executing a DS command in the interpreter.
     *
     */
    private static class DSInterpreterListener implements IInterpreterListener {

        /**
         * Holds only the first error passed to handleError; later ones are dropped.
         */
        protected DebugException debugException;
        protected ICommandResult result = new CommandResult();
        private boolean handleErrorWasCalled;

        /**
         * @see IInterpreterListener#commandExecuted(ICommandResult, ILogContext)
         */
        public void commandExecuted(ICommandResult result, ILogContext context) {
            // Once an error has been handled, further command results are ignored, so the
            // collected messages cover only output before the first error.
            if (!handleErrorWasCalled) {
                this.result.addMessages(result);
            }
        }

        /**
         * @see IInterpreterListener#handleError(DebugException, ILogContext)
         */
        public void handleError(DebugException e, ILogContext context) {
            if (debugException == null) {
                handleErrorWasCalled = true;
                debugException = e;
            }
        }

        /**
         * True only when handleError was never called and the collected result holds no errors.
         */
        public boolean isErrorFree() {
            if (!handleErrorWasCalled && !result.hasErrors()) {
                return true;
            }
            return false;
        }

        public IFormattedMessage getErrorsOrDebugExceptionMsg() {
            // When handleError was called, debugException is non-null because both fields are set
            // together, so its message is used; otherwise the result's errors are joined with
            // concat.
            if (handleErrorWasCalled) {
                return debugException.getFormattedMessage();
            } else {
                return new UnlocalisedMessage(ExecutionContext.concat(result.getErrors()));
            }
        }
    }

    /**
     * A class used to iterate through the frames of an OS context.
     *
     */
    public class StackFrames implements IStackFrames {

        /**
         * @see IStackFrames#iterator()
         */
        @Override
        public Iterator<IStackFrame> iterator() {
            try {
                return new Iterator<IStackFrame>() {

                    // The walker and top frame are fetched once, when the iterator is built; a
                    // DebugException there is caught by the outer try and rethrown unchecked.
                    IStackWalker walker;
                    com.belbelio.debug.core.interfaces.stack.IStackFrame frame;

                    {
                        walker = getConnection().getStackContext().getStackWalker();
                        frame = getConnection().getStackContext().getTopLevelStackFrame(executionContext);
                    }

                    /**
                     * @see java.util.Iterator#hasNext()
                     */
                    @Override
                    public boolean hasNext() {
                        // A null frame marks the end of the walk, so a context with no top frame
                        // yields an empty iteration.
                        if (frame != null) {
                            return true;
                        }
                        return false;
                    }

                    /**
                     * @see java.util.Iterator#next()
                     */
                    @Override
                    public IStackFrame next() {
                        try {
                            IStackFrame res = StackFrame.create(ExecutionContext.this, frame);
                            // The wrapper for the current frame is built before advancing, so the
                            // first next call returns the top frame.
                            frame = walker.nextStackFrame(frame);
                            return res;
                        } catch (DebugException e) {
                            // Iterator methods cannot throw checked exceptions, so a
                            // DebugException from the walker leaves as a RuntimeException.
                            throw new RuntimeException(e);
                        }

                    }

                    /**
                     * @see java.util.Iterator#remove()
                     */
                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            } catch (DebugException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * @see IStackFrames#__getitem__(PyObject)
         */
        @Override
        public IStackFrame __getitem__(PyObject index) {
            // The index counts from the top frame and idx + 1 frames are taken; index 2 takes
            // three frames and returns the third, with idx ending at -1.
            if (index instanceof PyInteger) {
                int idx = ((PyInteger)index).getValue();

                Iterator<IStackFrame> iter = iterator();
                IStackFrame frame = null;
                while ((iter.hasNext()) && (idx >= 0)) {
                    frame = iter.next();
                    idx--;
                }

                // With only two frames, index 2 leaves idx at 0 and gives a KeyError; a negative
                // index never enters the loop, so frame stays null and also gives a KeyError.
                if (frame == null || idx >= 0) {
                    throw Py.KeyError(index);
                } else {
                    return frame;
                }
            }

            // Any index that is not a PyInteger, such as a string or slice, gives a Python
            // TypeError.
            throw Py.TypeError(Messages.INDEX_MUST_BE_AN_INTEGER.format().getLocalisedValue());
        }
    }
}
