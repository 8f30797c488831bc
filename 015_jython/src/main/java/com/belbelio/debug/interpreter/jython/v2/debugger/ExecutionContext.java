/*
 * Wraps one core operating-system execution context for the Jython scripting layer and hands out
 * per-context services, each built around this object. create wraps the instance in a dynamic
 * proxy whose EngineTaskSubmitter handler runs each call in the engine thread;
 * createNotInEngineThread returns the bare instance. The selected stack frame is shared state kept
 * in the debugger's Jython internal state, not in this object. The register and variable services,
 * and getCurrentStackFrame, fall back to the top-level frame when no frame is selected.
 * executeDSCommand runs one DS interpreter line and gathers its output, or its first error,
 * through a temporary listener.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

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
 * It glues together the interfaces of the specific services.
 */
public class ExecutionContext extends ServiceBase implements IExecutionContext {
	/**
	 * The core context that the queries here delegate to and that the services receive through
	 * this object; getCoreExecutionContext exposes it unchanged.
	 */
	final com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext;
	
	/**
	 * All this class's public methods must be called in the engine thread.
	 */
	ExecutionContext(@Nonnull Debugger debugger, @Nonnull com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext) {
		super(debugger);
		this.executionContext = executionContext;
	}
	
	/**
	 * Returns a proxy that runs the calls in the engine thread.
	 */
	static IExecutionContext create(@Nonnull Debugger debugger, @Nonnull com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext) {
		ExecutionContext ec = new ExecutionContext(debugger, executionContext);
		// The proxy implements only IExecutionContext, so callers holding it can reach only that
		// interface's methods.
		return (IExecutionContext)Proxy.newProxyInstance(Debugger.class.getClassLoader(), new Class[]{IExecutionContext.class}, new EngineTaskSubmitter(ec));
	}
	
	/**
	 * No proxy wraps this instance, so its methods run on the caller's thread and are subject to
	 * the engine-thread rule stated on the constructor.
	 */
	static ExecutionContext createNotInEngineThread(@Nonnull Debugger debugger, @Nonnull com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext) {
		return new ExecutionContext(debugger, executionContext);
	}
	
	/**
	 * Execute a DS command in this execution context.
	 * 
	 * @param command
	 * @return a string representation of output produced by the command
	 * @throws DebugException if the command throws an error
	 */
	@Override
	public String executeDSCommand(String command) throws DebugException {
		// A missing DS interpreter throws here, before the listener is registered, so that path
		// needs no cleanup.
		IInterpreter<?> dsInterpreter = getDSInterpreter();
		DSInterpreterListener listener = new DSInterpreterListener();
		// The listener is registered before the line runs so it sees every result and error the
		// command produces; the finally block detaches it even when executeLine throws.
		dsInterpreter.addListener(listener);
		try {
			// Makes this context the registry's current execution context before the line runs,
			// using an engine task.
			getConnection().execute(new IEngineTask<DebugException,Void>() {
				@Override
				public Void run() throws DebugException {
					getInterpreterRegistry().getState().setCurrentExecutionContext(executionContext);
					return null;
				}});
			dsInterpreter.executeLine(command, executionContext, true);
		} finally {
			dsInterpreter.removeListener(listener);
		}
		// The command succeeds only when no exception was handled and the collected results carry
		// no errors; its messages are then joined one per line.
		if (listener.isErrorFree())
			return concat(listener.result.getMessages());

		// The message comes from the first handled DebugException or, when there is none, from the
		// joined error messages of the results.
		throw JythonInterpreterExceptionFactory.createJythonInterpreterException(listener.getErrorsOrDebugExceptionMsg());
	}

	/**
	 * Looks up the DS interpreter in the registry and turns a missing one into a DebugException
	 * instead of returning null.
	 */
	@SuppressWarnings("deprecation")
	private IInterpreter<?> getDSInterpreter() throws DebugException {
		IInterpreter<?> dsInterpreter = (IInterpreter<?>)getInterpreterRegistry().getInterpreter(ScriptingLanguage.DS);
		if (dsInterpreter == null)
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.DS_INTERPRETER_NOT_AVAILABLE);
		return dsInterpreter;
	}
	
	/**
	 * Joins the messages, one per line.
	 */
	private static String concat(List<ICommandMessage> infos) {
		StringBuilder out = new StringBuilder();
		// The separator goes before every message except the first, so there is no trailing
		// separator; for example, messages a and b give a, Platform.LS, b, and an empty list gives
		// an empty string.
		for (ICommandMessage i : infos) {
			if (out.length() > 0)
				out.append(Platform.LS);
			out.append(i.toString());
		}
		return out.toString();
	}

	/**
	 * Collects the output of a DS command and the first error it reports.
	 */
	private static class DSInterpreterListener implements IInterpreterListener {
		/**
		 * Holds only the first exception passed to handleError; later ones are dropped.
		 */
		protected DebugException debugException;
		/**
		 * Accumulates the messages of each result received before the first handled error.
		 */
		protected ICommandResult result = new CommandResult();
		private boolean handleErrorWasCalled;
		
		@Override
		public void commandExecuted(ICommandResult result, ILogContext context) {
			/*
			 * Once an error has been handled, further results are discarded.
			 */
			if (!handleErrorWasCalled)
				this.result.addMessages(result);
		}
		
		@Override
		public void handleError(DebugException e, ILogContext context) {
			// The null check keeps the first exception, and the flag is set only for that one.
			if (debugException == null) {
				handleErrorWasCalled = true;
				this.debugException = e;
			}
		}
		
		/** if true, you should not call {@link #getErrorsOrDebugExceptionMsg()} */
		public boolean isErrorFree() {
			// A failure can show up either as a handled exception or as error messages inside the
			// accumulated results, and either one makes the command count as failed.
			if (this.handleErrorWasCalled || this.result.hasErrors())
				return false;
			return true;
		}
		
		/** Only call upon {@link #isErrorFree()} returning false */
		public IFormattedMessage getErrorsOrDebugExceptionMsg() {
			// A handled exception takes priority over result errors when the failure message is
			// built.
			if (this.handleErrorWasCalled)
				return this.debugException.getFormattedMessage();
			return new UnlocalisedMessage(concat(result.getErrors()));
		}
	}
	
	@Override
	public IBreakpointService getBreakpointService() {
		// Each service getter passes this object to the service's create factory, so the service
		// acts on this execution context.
		return BreakpointService.create(this);		
	}

	@Override
	public IDisassembleService getDisassembleService() {
		return DisassembleService.create(this);		
	}

	@Override
	public IExecutionService getExecutionService() {
		return ExecutionService.create(this);		
	}

	@Override
	public IImageService getImageService() {
		return ImageService.create(this);		
	}

	@Override
	public IMemoryService getMemoryService() {
		return MemoryService.create(this);		
	}

	@Override
	public IRegisterService getRegisterService() throws FeatureNotSupportedException, DebugException {
		// With no frame selected, a new StackFrame built on this context is used; otherwise the
		// selected frame is cast to StackFrame.
		if(debugger.getJythonInternalState().getCurrentStackFrame() == null)
			return RegisterService.create(new StackFrame(this));
		else
			return RegisterService.create((StackFrame)debugger.getJythonInternalState().getCurrentStackFrame());
	}

	@Override
	@Deprecated
	public IStackFrames getStackFrames() throws DebugException {
		return new StackFrames();
	}

	@Override
	public IVariableService getVariableService() throws FeatureNotSupportedException, DebugException {
		// Chooses the frame the same way as getRegisterService.
		if(debugger.getJythonInternalState().getCurrentStackFrame() == null)
			return VariableService.create(new StackFrame(this));
		else
			return VariableService.create((StackFrame)debugger.getJythonInternalState().getCurrentStackFrame());
	}
	
	/**
	 * Documentation at ExecutionContextProperties.SUB_IDENTIFIER explains in what conditions the string
	 * returned is not a fully qualified base-10 number.
	 */
	@Override
	public String getIdentifier() throws PropertyException, DebugException {
		// For example, identifier 42 with a sub-identifier property of 3 gives "42.3"; without the
		// property it gives "42".
		String identifier = Long.toString(executionContext.getIdentifier());
		if (executionContext.getContextProperties().contains(ExecutionContextProperties.SUB_IDENTIFIER))
			identifier += "."+executionContext.getContextProperties().getProperty(ExecutionContextProperties.SUB_IDENTIFIER);
		return identifier;
	}

	@Override
	public String getState() {
		// The checks run in the order terminated, stopped, running, so the first one that matches
		// wins. If none matches the result is UNKNOWN, and a DebugException from any step gives
		// DISCONNECTED.
		try {
			IConnection conn = getConnection();
			if (conn.isTerminated(executionContext))
				return "TERMINATED";
			if (conn.isStopped(executionContext))
				return "STOPPED";
			if (conn.isRunning(executionContext))
				return "RUNNING";
			return "UNKNOWN";
		} catch (DebugException e) {
			return "DISCONNECTED";
		}
	}

	@Override
	public String getName() {
		return executionContext.getName();
	}

	@Override
	public ExecutionContextKind getKind() {
		// Any core kind not listed here maps to UNKNOWN.
		switch(executionContext.getKind()) {
		case CORE:
			return ExecutionContextKind.CORE;
		case KERNEL_THREAD:
			return ExecutionContextKind.KERNEL_THREAD;
		case USER_PROCESS:
			return ExecutionContextKind.USER_PROCESS;
		case USER_THREAD:
			return ExecutionContextKind.USER_THREAD;
		default:
			return ExecutionContextKind.UNKNOWN;
		}
	}

	@Override
	public boolean isScheduledContext() throws PropertyException, DebugException {
		// A context counts as scheduled exactly when the core context reports itself active.
		return executionContext.isActiveContext();
	}
	
	@Override
	public ISourceService getSourceService() {
		return SourceService.create(this);
	}
	
	@Override
	public IStackFrame getTopLevelStackFrame() throws DebugException {
		// Each call builds the frame anew from this context through StackFrame.create.
		return StackFrame.create(this);
	}
	
	@Override
	public ISignalService getSignalService() throws DebugException {
		return SignalService.create(this);
	}

	@Override
	public IFlashService getFlashService() throws DebugException {
		return FlashService.create(this);
	}
	
	@Override
	public IMMUService getMMUService() throws DebugException {
		return MMUService.create(this);
	}
	
	@Override
	public IOSService getOSService() throws DebugException {
		return OSService.create(this);
	}

	@Override
	public com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext getCoreExecutionContext() {
		return executionContext;
	}

	@Override
	public void setCurrentStackFrame(IStackFrame frame) throws DebugException{
		// The frame is stored on the debugger, so every ExecutionContext built for the same
		// debugger sees the same selection.
		debugger.getJythonInternalState().setCurrentStackFrame(frame);
	}
	
	@Override
	public IStackFrame getCurrentStackFrame() throws DebugException{
		// Null means no frame is selected, and then the top-level frame is returned.
		if (debugger.getJythonInternalState().getCurrentStackFrame() == null)
			return getTopLevelStackFrame();
		return debugger.getJythonInternalState().getCurrentStackFrame();
	}
	
	@Override
	public void resetCurrentStackFrame() throws DebugException{
		// ExecutionService calls this before resuming, stepping or moving the execution address,
		// so later frame queries start again from the top-level frame.
		debugger.getJythonInternalState().setCurrentStackFrame(null);
	}
	
	@Deprecated
	public class StackFrames implements IStackFrames {
		@Override
		public Iterator<IStackFrame> iterator() {
			try {
				return new Iterator<IStackFrame>() {
					IStackWalker walker;
					com.belbelio.debug.core.interfaces.stack.IStackFrame frame;
					{
						// The walker and the first frame are fetched when the iterator is created;
						// a DebugException there surfaces from iterator() as a RuntimeException.
						walker = getConnection().getStackContext().getStackWalker();
						frame = getConnection().getStackContext().getTopLevelStackFrame(executionContext);
					}

					@Override
					public boolean hasNext() {
						// A null frame, which the walker returns after the last frame, ends the
						// iteration.
						if (frame != null)
							return true;
						return false;
					}

					@Override
					public IStackFrame next() {
						try {
							// The current frame is wrapped before the walker advances.
							// Iterator.next cannot throw checked exceptions, so DebugException is
							// wrapped in RuntimeException.
							IStackFrame res = StackFrame.create(ExecutionContext.this, frame);
							frame = walker.nextStackFrame(frame);
							return res;
						} catch (DebugException e) {
							throw new RuntimeException(e);
						}
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			} catch (DebugException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public IStackFrame __getitem__(PyObject index) {
			// The loop consumes idx + 1 frames. Index 0 returns the top-level frame with idx at
			// -1. Index 2 with only two frames exhausts the iterator while idx is still 0, and a
			// negative index never enters the loop, leaving frame null; both cases raise KeyError.
			if (index instanceof PyInteger) {
				int idx = ((PyInteger)index).getValue();
				Iterator<IStackFrame> iter = iterator();
				IStackFrame frame = null;
				while(iter.hasNext() && idx >= 0) {
					frame = iter.next();
					idx--;
				}
				if (frame == null || idx >= 0)
					throw Py.KeyError(index);
				return frame;
			}
			// Any index that is not a PyInteger raises a Python TypeError.
			throw Py.TypeError(com.belbelio.debug.interpreter.jython.Messages.INDEX_MUST_BE_AN_INTEGER.format().getLocalisedValue());
		}
	}
}
