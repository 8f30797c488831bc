package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.interpreter.jython.ConnectionHolder;
import com.belbelio.debug.interpreter.jython.InternalJythonException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;
import com.belbelio.debug.interpreters.InterpreterRegistry;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.Tuple;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.python.util.PythonInterpreter;

/**
 * This class implements the IDebugger interface. This interface uses the 
 * API provided by AC5 to manage a connection to a debug session and to 
 * interact with that debug session.
 *
 * @see IDebugger
 */
public class Debugger extends ConnectionProvider implements IDebugger {

	private static final Log log = LogFactory.getLog(Debugger.class);

	/** The registry of available interpreters. */
	private final InterpreterRegistry interpreterRegistry;

	/** The ExecutionStateChangedEvent last captured by this class when observing events. Could be null if non has been observed so far. */
	private ExecutionStateChangedEvent lastExecutionStateChangedEvent;

	/** The event observer used to track execution context state changed events. */
	private IEventObserver<ExecutionStateChangedEvent> observer;

	/** List of breakpoints hit events */
	Map<com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, List<Integer>> breakpointsHit = new ConcurrentHashMap<com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, List<Integer>>();

	/** For access to the system state, used for e.g. obtaining the current working directory. */
	private PythonInterpreter pythonInterpreter;

	/** The connection object is used for making AC5 API calls. */
	private final ConnectionHolder connectionHolder;

	/**
	 * Create a new instance of the Debugger interface class.
	 * @param pythonInterpreter the python interpreter
	 * @param connectionHolder the holder of the connection to AC5
	 * @param interpreterRegistry the registry of active evaluators
	 */
	private Debugger(@NonNull final PythonInterpreter pythonInterpreter, @Nonnull final ConnectionHolder connectionHolder,
			@Nonnull final InterpreterRegistry interpreterRegistry) throws DebugException {
		// A live connection, a registry and an interpreter are all required. The annotations do
		// not enforce this, so it is checked here and any missing piece fails construction.
		if(connectionHolder == null || connectionHolder.getConnection() == null || interpreterRegistry == null || pythonInterpreter == null) {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.ERROR_CREATING_THE_DEBUGGER_OBJECT);
		}

		this.connectionHolder = connectionHolder;
		this.pythonInterpreter = pythonInterpreter;
		this.interpreterRegistry = interpreterRegistry;

		// The last event is stored before hits are recorded, so it is updated even when recording
		// throws. A DebugException from recording is not passed back to the event manager.
		observer = new IEventObserver<ExecutionStateChangedEvent>() {
			@Override
			public void observeEvent(final ExecutionStateChangedEvent event) {
				lastExecutionStateChangedEvent = event;
				// Track breakpoints that have been hit
				try {
					recordBreakpointHit(event);
				} catch (DebugException e) {
					log.error(e);
				}
			}
		};

		// The observer stays registered for the life of this object until cleanup is called.
		getConnection().getEventManager().addEventObserver(ExecutionStateChangedEvent.class, observer);
	}

	/**
	 * Creates new set of Debugger and IDebugger instances.
	 * @param interpreter The python interpreter
	 * @param connectionHolder A holder for the connection.
	 * @param interpreterRegistry The registry for interpreter instances.
	 * @throws DebugException 
	 */
	public static Tuple<Debugger, IDebugger> create(@Nonnull final PythonInterpreter interpreter, @Nonnull final ConnectionHolder connectionHolder,
			@Nonnull final InterpreterRegistry interpreterRegistry) throws DebugException {
		final Debugger debugger = new Debugger(interpreter, connectionHolder, interpreterRegistry);
		// Both objects are returned: the proxied interface for calls routed through
		// EngineTaskSubmitter, and the plain instance for package-level access and cleanup.
		final IDebugger idebugger = (IDebugger) Proxy.newProxyInstance(Debugger.class.getClassLoader(), new Class[] { IDebugger.class },
				new EngineTaskSubmitter(debugger));
		return new Tuple<Debugger, IDebugger>(debugger, idebugger);
	}

	/**
	 * Creates a new Debugger directly, without wrapping it in an engine task proxy.
	 * @param pythonInterpreter the python interpreter
	 * @param connection the holder of the connection to AC5
	 * @param interpreterRegistry the registry of active evaluators
	 */
	static Debugger createNotInEngineThread(final PythonInterpreter pythonInterpreter, @Nonnull final ConnectionHolder connection,
			@Nonnull final InterpreterRegistry interpreterRegistry) throws DebugException {
		// No proxy is created here, so calls run on the caller's thread.
		return new Debugger(pythonInterpreter, connection, interpreterRegistry);
	}

	/**
	 * Returns the {@link IConnection} object.
	 * @return the connection to AC5
	 */
	@Override
	public IConnection getConnection() throws InternalJythonException {
		return connectionHolder.getConnection();
	}

	/**
	 * Method called by the {@link ExecutionStateChangedEvent} observer,
	 * to record any breakpoints that were hit.
	 * @param event the event which has occurred and which we have observed
	 */
	private void recordBreakpointHit(final ExecutionStateChangedEvent event) throws PropertyException, DebugException {
		// Check if a breakpoints was hit
		for (final IExecutionStatus status : event.getExecutionContextExecutionStatuses()) {
			if (status.isStoppedDueToBreakpoint()) {
				// A stop caused by a breakpoint may still report no breakpoints; that case is
				// skipped.
				if (status.getStopBreakpoints() != null) {
					for (final IBreakpoint bp : status.getStopBreakpoints()) {
						// The per-context list is created on first use. Entries accumulate until
						// getBreakpointsHit drains them.
						if (breakpointsHit.get(status.getExecutionContext()) == null) {
							breakpointsHit.put(status.getExecutionContext(), new LinkedList<Integer>());
						}
						// Each hit is recorded under the user breakpoint ID that owns the internal
						// breakpoint.
						breakpointsHit.get(status.getExecutionContext()).add(bp.getBreakpointProperties().getUserBreakpoint().getUserBreakpointProperties()
								.getProperty(UserBreakpointProperties.ID_PROPERTY));
					}
				}
			}
		}
	}

	/**
	 * Return the last observed event when the execution state changed.
	 * @return the last observed event when the execution state changed, or null 
	 * if no such event has been observed
	 */
	ExecutionStateChangedEvent getLastExecutionStateChangedEvent() {
		return lastExecutionStateChangedEvent;
	}

	/**
	 * Removes the event observer that this object added.
	 */
	public void cleanup() throws DebugException {
		getConnection().getEventManager().removeEventObserver(ExecutionStateChangedEvent.class, observer);
	}

	@Override
	public boolean isConnected() throws DebugException {
		return getConnection().isConnected();
	}

	@Override
	public List<IExecutionContext> getExecutionContexts() throws DebugException {
		final List<IExecutionContext> res = new LinkedList<IExecutionContext>();
		for (final com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext : getConnection()
				.listActiveExecutionContexts()) {
			// Null contexts in the active list are skipped instead of being wrapped.
			if (executionContext != null) {
				res.add(ExecutionContext.create(this, executionContext));
			}
		}
		return res;
	}

	@Override
	public IExecutionContext getCurrentExecutionContext() {
		// Null is returned when the registry has no current execution context.
		if (getInterpreterRegistry().getState().getCurrentExecutionContext() == null) {
			return null;
		} else {
			return ExecutionContext.create(this, getInterpreterRegistry().getState().getCurrentExecutionContext());
		}
	}

	@Override
	public String getConnectionConfigurationKey() throws DebugException {
		return getConnection().getConfigurationKey();
	}

	InterpreterRegistry getInterpreterRegistry() {
		return interpreterRegistry;
	}

	/**
	 * Returns the current working directory of the interpreter.
	 * @return A String object that represents the current working directory of the interpreter
	 */
	String getCurrentWorkingDirectory() {
		// This is the Jython system state's working directory, not the JVM process's.
		return pythonInterpreter.getSystemState().getCurrentWorkingDir();
	}
}
