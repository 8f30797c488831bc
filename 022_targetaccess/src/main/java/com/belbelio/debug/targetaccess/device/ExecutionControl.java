package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.addresses.NonLazyAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ApplicationExitValueEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventSource;
import com.belbelio.debug.core.interfaces.events.TargetDeviceDisconnectedEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.components.AbstractMPDevice;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.targetaccess.gdbserver.SentinelExecutionContext;
import com.belbelio.debug.targetaccess.targetabstraction.IExecutionContextStateInspector;
import com.belbelio.debug.targetaccess.targetabstraction.ITargetAbstraction;
import com.belbelio.rddi.RDDI_EVENT_STOP_CAUSE;
import com.belbelio.rddi.RDDI_EVENT_TYPE;
import com.belbelio.rddi.RDDI_Event;
import com.belbelio.rddi.RDDI_STOP_EVENT_DETAILS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps the last known status of each execution context and sends one ExecutionStateChangedEvent
 * holding all of them whenever that set has changed.
 */
class ExecutionControl implements IExecutionContextStateInspector.IStateChangedObserver
{
	/** Logging */
	private static Log m_log = LogFactory.getLog(ExecutionControl.class);

	/** The process to control */
	private IDevice m_device;

	/** An error handler to use */
	private IRDDIErrorHandler m_errorHandler;

	/** Debug over RDDI component responsible for abstracting away the target. */
	private ITargetAbstraction m_targetAbstraction;

	/** The connection */
	private IConnection m_connection;

	/** The register access object */
	private IRegisterAccess m_registerAccess;

	/** Breakpoint information used for analysing stops */
	private IBreakpointInfo m_breakpointInfo;

	/** Execution context information. */
	private IRealExecutionContextSupport m_execContextSupport;

	/** Execution context state inspector. */
	private IExecutionContextStateInspector m_stateInspector;

	/** Map of the last known state of each execution context */
	private Map<IExecutionContext, IExecutionStatus> m_execContextStates = new LinkedHashMap<>();

	/** The state of execution is known to have changed */
	private boolean m_execContextStateDirty = false;

	/** Whether a consistent state is expected, i.e. no further state events are pending */
	private boolean m_expectingConsistentState = true;

	/** Set of contexts whose state has been observed as having changed  */
	private Set<IExecutionContext> m_modfiedContexts = new HashSet<>();

	/**
	 * @param device the device whose execution is to be managed
	 * @param errorHandler an error handler to use
	 * @param targetAbstraction reference to the target abstraction component
	 * @param connection the connection for this process
	 * @param registerAccess the register access object
	 * @param breakpointInfo breakpoint information
	 * @param execContextSupport support for queries about threads
	 */
	public ExecutionControl(IDevice device, IRDDIErrorHandler errorHandler, ITargetAbstraction targetAbstraction,
			IConnection connection,
			IRegisterAccess registerAccess, IBreakpointInfo breakpointInfo, IRealExecutionContextSupport execContextSupport)
	{
		m_device = device;
		m_errorHandler = errorHandler;
		m_connection = connection;
		m_registerAccess = registerAccess;
		m_breakpointInfo = breakpointInfo;
		m_execContextSupport = execContextSupport;
		m_targetAbstraction = targetAbstraction;
		m_stateInspector = null;
	}

	public void run(boolean backwards) throws DebugException
	{
		if (m_log.isDebugEnabled()) {
			m_log.debug("Starting execution on device " + m_device.getName());
		}

		synchronized (this)
		{
			try
			{
				IExecutionContext currentContext;

				// Caches stay off while running; they are turned back on when a stop event is
				// processed.
				m_registerAccess.disableCaches();

				List<IExecutionContext> contextsToStart = new ArrayList<IExecutionContext>();

				// In ALL_CONTEXTS mode only contexts already in the state map get a running
				// status.
				if (m_execContextSupport.getExecutionMode() == IExecutionContextSupport.ExecutionMode.ALL_CONTEXTS) {
					contextsToStart.addAll(m_execContextStates.keySet());
				} else {
					currentContext = m_execContextSupport.getCurrentExecutionContext();
					contextsToStart.add(currentContext);
				}

				// The device lock is taken inside this object's lock here and in step.
				synchronized (m_device)
				{
					if (backwards) {
						m_device.reverseGo();
					} else {
						m_device.go();
					}
				}

				// Add running notifications for all threads that were commanded to run

				List<IExecutionStatus> runningEvents = new ArrayList<>();

				for (IExecutionContext context : contextsToStart)
				{
					runningEvents.add(ExecutionStatusFactory.createRunningStatus(m_connection,
																				context));
				}

				// Running statuses are reported at once, before any stop event arrives for them.
				updateState(runningEvents);
				reportStateChange();
			}
			catch (DTSLException e)
			{
				m_errorHandler.handleRDDIError(e);
				throw new ExecutionException(Messages.RUN_FAILED.format(m_device.getName()), e);
			}
		}
	}

	public void stop() throws DebugException
	{
		if (m_log.isDebugEnabled()) {
			m_log.debug("Stopping execution on device " + m_device.getName());
		}

		// Only the device lock is taken, so a stop request is not held up by state reporting done
		// under this object's lock.
		synchronized (m_device)
		{
			try
			{
				m_device.stop();
			}
			catch (DTSLException e)
			{
				m_errorHandler.handleRDDIError(e);
				throw new ExecutionException(Messages.STOP_FAILED.format(m_device.getName()), e);
			}
		}
	}

	/**
	 * Common code for stepping an execution context
	 *
	 * @param context
	 *            the execution context to step (must be selected on the Process)
	 * @param numInstrs
	 *            the number of instructions to step
	 * @param runningEvents
	 *            a list to store a Running execution state
	 * @param stopEvents
	 *            a list to store a Stop execution state
	 * @param backwards
	 *            step forwards or reverse step
	 * @throws DebugException
	 *             if step fails
	 */
	private void stepContext(IExecutionContext context, int numInstrs, List<IExecutionStatus> runningEvents,
			List<IExecutionStatus> stopEvents, boolean backwards) throws DebugException
	{
		synchronized (m_device)
		{
			try
			{
				// Perform the actual step

				if (backwards) {
					m_device.reverseStep(numInstrs, 0);
				} else {
					m_device.step(numInstrs, 0);
				}

				runningEvents.add(ExecutionStatusFactory.createRunningStatus(m_connection, context));
			}
			catch (NativeException e)
			{
				m_errorHandler.handleRDDIError(e);

				// Only code 109 falls through to the stop check below, so a refused step still
				// reports a running status and then whatever stop the target is in, without
				// throwing.
				if (e.getRDDIErrorCode() == 109) {
					// Target refused the step - don't rethrow exception, just send fake events
					m_log.debug("Target refused to step: generating fake start/stop events");
					runningEvents.add(ExecutionStatusFactory.createRunningStatus(m_connection, context));
					// Do not give up here. We have tried to execute the step,
					// so check the current stop reason.
				} else if (e.getRDDIErrorCode() == 30
						|| e.getRDDIErrorCode() == 31) {
					// We may have hit a breakpoint - tag on the running+stopped events here
					// This may happen for example a step happens over an unsupported instructions
					runningEvents.add(ExecutionStatusFactory.createRunningStatus(m_connection, context));

					// For GDB server we need to determine the real stop cause

					if (m_targetAbstraction.getArchitecture() == ARMArchitectures.ARM_GDBSERVER ||
						m_targetAbstraction.getArchitecture() == ARMArchitectures.ARM_GDBSERVER64) {
						IExecutionStatus stopStatus = getStopCause(context);
						if (stopStatus != null) {
							stopEvents.add(stopStatus);
						}
					}

					throw new ExecutionException(Messages.STEP_FAILED.format(m_device.getName()), e);
				} else {
					throw new ExecutionException(Messages.STEP_FAILED.format(m_device.getName()), e);
				}
			}
			catch (DTSLException e)
			{
				throw new ExecutionException(Messages.STEP_FAILED.format(m_device.getName()), e);
			}

			// There is no event queue model in DTSL/RDDI so handle it here...
			IExecutionStatus stopStatus = getStopCause(context);

			// Null when the device is not stopped, so only the running status is recorded.
			if (stopStatus != null)
			{
				stopEvents.add(stopStatus);
			}
		}
	}

	private IExecutionStatus getStopCause(IExecutionContext context) throws DebugException
	{
		try
		{
			int[] p_run_state = new int[1];
			int[] p_type = new int[1];
			long[] p_detail = new long[1];
			long[] p_trip_address_page = new long[1];
			long[] p_trip_address_addr = new long[1];

			m_device.getExecStatus(p_run_state, p_type, p_detail, p_trip_address_page, p_trip_address_addr);

			// The passed context is always replaced by the current execution context, so callers
			// must select the context first; step does this through setCurrentExecutionContext
			// before each stepContext call.
			context = m_execContextSupport.getCurrentExecutionContext(); // if not set - get one.

			// Only report a stop status if the device is actually stopped
			if (p_run_state[0] != RDDI_EVENT_TYPE.RDDI_PROC_STATE_STOPPED.ordinal())
			{
				return null;
			}

			return createStoppedStatus(RDDI_EVENT_STOP_CAUSE.swigToEnum(p_type[0]), p_detail[0], context);
		}
		catch (DTSLException e)
		{
			throw new ExecutionException(Messages.STEP_FAILED.format(m_device.getName()), e);
		}
	}

	public void step(List<IExecutionContext> contexts, int numInstrs, boolean backwards) throws DebugException
	{
		if (m_log.isDebugEnabled()) {
			m_log.debug("Instruction stepping device " + m_device.getName());
		}

		synchronized (this)
		{
			// update all the selected threads to the new state
			m_registerAccess.disableCaches();

			List<IExecutionStatus> runningEvents = new ArrayList<>();
			List<IExecutionStatus> stopEvents = new ArrayList<>();
			DebugException error = null;

			try
			{
				for (IExecutionContext execContext : contexts)
				{
					// stepContext acts on the current context, so it must be selected first. The
					// first failure ends the loop and later contexts in the list are not stepped.
					m_execContextSupport.setCurrentExecutionContext(execContext);

					stepContext(execContext, numInstrs, runningEvents, stopEvents, backwards);
				}
			}
			catch (DebugException e)
			{
				error = e;
			}
			finally
			{
				m_registerAccess.enableCaches();

				try
				{
					List<IExecutionContext> currentContexts = m_execContextSupport.listExecutionContexts();
					pruneExecContextStates(currentContexts);
				}
				catch (DebugException e)
				{
					// Only the first error is kept; later failures from pruning or reporting are
					// dropped so the step failure is what callers see. Errors are rethrown only
					// after all collected states have been reported.
					if (error == null)
					{
						error = e;
					}
				}

				// Running statuses are reported in a separate event before the stop statuses are
				// recorded, so listeners always see the running state before the stop. The flag is
				// reset to true so those reports are sent as expected-consistent unless the check
				// below finds a mix.
				try
				{
					m_expectingConsistentState = true;
					updateState(runningEvents);
					reportStateChange();
					updateState(stopEvents);

					// For example, one stepped context stopped while another is still running is
					// inconsistent. The report below is then sent with its last argument false,
					// since consistent and m_expectingConsistentState are both false.
					if (!isStateConsistent(m_execContextStates.values()))
					{
						// Make sure we try to send a state change when the step is complete
						m_expectingConsistentState = false;
						m_execContextStateDirty = true;
					}
					reportStateChange();
				}
				catch (DebugException e)
				{
					if (error == null)
					{
						error = e;
					}
				}
			}

			if (error != null)
			{
				throw error;
			}
		}
	}

	public synchronized void reset(ICapabilityKey<Boolean> resetType) throws DebugException
	{
		// Check that the connection supports this
		if (resetType == ConnectionCapabilities.SUPPORT_HW_RESET || resetType == ConnectionCapabilities.SUPPORT_APP_RESTART) {

			synchronized (m_device)
			{
				//The state of execution contexts is now unknown we need to start from scratch
				try
				{
					m_log.debug("Requesting system reset");

					m_registerAccess.clearCaches();
					// The state map and caches are cleared before the reset is attempted, so they
					// are empty even if the reset fails. Reset keys other than these two do
					// nothing.
					m_execContextStates.clear();

					m_device.systemReset(0);
				}
				catch (DTSLException e)
				{
					m_errorHandler.handleRDDIError(e);
					throw new DebugException(Messages.RESET_FAILED.format(m_device.getName()), e);
				}
			}
		}
	}

	/**
	 * Process a state event
	 *
	 * @param event the event
	 */
	void processStateEvent(RDDI_Event event) {
		IEventSource eventSource = getEventSource();

		// Without an event source the event is dropped and no state is recorded.
		if (eventSource == null) {
			return;
		}

		synchronized (this) {
			try {
				if (event instanceof AbstractMPDevice.MP_RDDI_Event) {
					AbstractMPDevice.MP_RDDI_Event mpEvent = (AbstractMPDevice.MP_RDDI_Event)event;

					for (RDDI_Event contextEvent : mpEvent.getEvents()) {
						IExecutionContext context = m_execContextSupport.getRDDIEventContext(contextEvent);
						processEvent(context, contextEvent);
					}

					// The flag takes the opposite of eventsPending and the state is marked dirty
					// whenever it changes, so a report goes out even if no context status changed.
					if (m_expectingConsistentState == mpEvent.eventsPending()) {
						m_expectingConsistentState = !mpEvent.eventsPending();
						m_execContextStateDirty = true;
					}

				} else {
					// Process event for specific thread
					IExecutionContext context = m_execContextSupport.getRDDIEventContext(event);
					processEvent(context, event);
				}

				reportStateChange();
			} catch (DebugException e) {
				// Failures are only logged, so the event source caller never sees them.
				m_log.debug("Failed to send events");
			}
		}
	}

	/**
	 * Process a state event for a single Execution Context
	 *
	 * @param context the context associated with this event
	 * @param event the event
	 * @throws DebugException if an error occurs
	 */
	private void processEvent(IExecutionContext context, RDDI_Event event) throws DebugException {

		IExecutionStatus currentState = m_execContextStates.get(context);

		switch(event.getEventType()) {
		case RDDI_PROC_STATE_STOPPED:
			// Repeated events for a state already recorded are ignored; termination is always
			// handled.
			if (currentState == null || !currentState.isStopped()) {
				processStopEvent(context, event);
			}
			break;
		case RDDI_PROC_STATE_RUNNING:
			if (currentState == null || !currentState.isRunning()) {
				processRunEvent(context, event);
			}
			break;
		case RDDI_HELD_IN_RESET:
			if (currentState == null || !currentState.isHeldInReset()) {
				processHeldInResetEvent(context, event);
			}
			break;
		case RDDI_PROCESS_TERMINATED:
			processTerminatedEvent(event);
			break;
		case RDDI_POWERED_DOWN:
			if (currentState == null || !currentState.isPoweredDown()) {
				processPoweredDownEvent(context, event);
			}
			break;
		case RDDI_SESSION_PAUSE:
			// A session pause is skipped when the context is already held in reset.
			if (currentState == null || !currentState.isHeldInReset()) {
				processSessionPause(context, event);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Execution has stopped.
	 *
	 * @param event the stop event
	 * @throws DebugException if an error occurs
	 */
	private void processStopEvent(IExecutionContext context, RDDI_Event event) throws DebugException {
		List<IExecutionContext> allContexts = null;

		try
		{
			// Ensure that the execution context support state is fully synchronous
			allContexts = m_execContextSupport.listExecutionContexts();
		}
		catch (DebugException e)
		{
			// Warn if the stop was caused by a timeout
			if (RDDI_EVENT_STOP_CAUSE.RDDI_STOP_TIMEOUT.ordinal() == event.getDetails().getStop_details().getCause()) {
				m_log.warn(Messages.STOP_TIMEOUT, e);
			}

			throw e;
		}

		pruneExecContextStates(allContexts);

		// Caches come back on before the stop status is built; the state inspector is set up with
		// this register access.
		m_registerAccess.enableCaches();

		List<IExecutionStatus> stopEvents = new ArrayList<>();

		{
			// Get the cause of this stopping event
			RDDI_STOP_EVENT_DETAILS stopDetail = event.getDetails().getStop_details();

			try
			{
				stopEvents.add(createStoppedStatus(RDDI_EVENT_STOP_CAUSE.swigToEnum((int) stopDetail.getCause()),
										   stopDetail.getDetail(),
										   context));
			}
			catch (DebugException e)
			{
				m_log.error(new DebugException(Messages.FAILED_TO_GET_CORE_STATE.format(m_device.getName()), e));
				throw e;
			}

			// For GDB server targets every other listed context is also marked stopped with a
			// TARGSTOP cause.
			if (m_targetAbstraction.getArchitecture() == ARMArchitectures.ARM_GDBSERVER ||
				m_targetAbstraction.getArchitecture() == ARMArchitectures.ARM_GDBSERVER64)
			{
				stopEvents.addAll(createStoppedStatusForOtherThreads(context, allContexts));
			}
		}

		// update general state for all threads
		updateState(stopEvents);
	}

	/**
	 * Execution has resumed.
	 *
	 * @param event the resume event
	 */
	private void processRunEvent(IExecutionContext context, RDDI_Event event)
	{
		m_registerAccess.disableCaches();

		List<IExecutionStatus> runningEvents = new ArrayList<>();

		runningEvents.add(ExecutionStatusFactory.createRunningStatus(m_connection, context));

		updateState(runningEvents);
	}

	/**
	 * PoweredDown event received.
	 *
	 * @param event the powered down event
	 */
	private void processPoweredDownEvent(IExecutionContext context, RDDI_Event event)
	{
		m_registerAccess.disableCaches();

		List<IExecutionStatus> events = new ArrayList<>();

		events.add(ExecutionStatusFactory.createPoweredDownStatus(m_connection, context));

		updateState(events);
	}

	/**
	 * HeldInReset event received.
	 *
	 * @param event the held in in reset event
	 */
	private void processHeldInResetEvent(IExecutionContext context, RDDI_Event event)
	{
		m_registerAccess.disableCaches();

		List<IExecutionStatus> events = new ArrayList<>();

		events.add(ExecutionStatusFactory.createHeldInResetStatus(m_connection, context));

		updateState(events);
	}

	/**
	 * SessionPause event received.
	 *
	 * @param event the session pause event
	 */
	private void processSessionPause(IExecutionContext context, RDDI_Event event)
	{
		m_registerAccess.disableCaches();

		List<IExecutionStatus> events = new ArrayList<>();

		events.add(ExecutionStatusFactory.createPausedStatus(m_connection, context));

		updateState(events);
	}

	/**
	 * Process termination of the target.
	 *
	 * @param event the stop event
	 */
	private void processTerminatedEvent(RDDI_Event event) throws DebugException {
		long signal = event.getDetails().getProcess_terminated_details().getSignalNumber();
		long exitCode = event.getDetails().getProcess_terminated_details().getExitCode();

		// Send event state transition for target
		IExecutionStatus terminatedStatus = ExecutionStatusFactory.createTerminatedStatus(m_connection, SentinelExecutionContext.SINGLETON);
		ExecutionStateChangedEvent terminatedEvent = new ExecutionStateChangedEvent(m_connection, Collections.singletonList(terminatedStatus), true, true);
		// Not null-checked here; processStateEvent returns before reaching this when no event
		// source exists.
		IEventSource eventSource = getEventSource();

		// Sent in this order against the sentinel context: terminated, exit value, then
		// disconnected. The per-context state map is left unchanged.
		eventSource.sendEvent(terminatedEvent);
		eventSource.sendEvent(new ApplicationExitValueEvent(m_connection, SentinelExecutionContext.SINGLETON, exitCode, signal));
		eventSource.sendEvent(new TargetDeviceDisconnectedEvent(m_connection, SentinelExecutionContext.SINGLETON));
	}

	/**
	 * Sometimes, when connecting to a bare-bones JTAG connection there are no stop-starts from Debug over RDDI and the
	 * usual process of determining the stopped state of the process through breakpoints, is not applicable as there
	 * are none for this platform. So one of our jobs in this case is to provide a secondary way to get the stopped state.
	 */
	public synchronized void sendFakeStopEvent() throws DebugException
	{
		List<IExecutionStatus> stopEvents = new ArrayList<>();
		List<IExecutionContext> stoppingContexts = m_execContextSupport.listExecutionContexts();

		for (IExecutionContext context : stoppingContexts)
		{
			// No core state is read: each context gets a null address and an empty register
			// filter.
			stopEvents.add(ExecutionStatusFactory.createStoppedStatus(m_connection, context, new NonLazyAddress(null), Collections.singletonList(new RegisterSetKey(""))));
		}

		// update general state for all threads
		updateState(stopEvents);
		reportStateChange();
	}

	/**
	 * @param realStopContext
	 * @param otherContexts
	 * @return list of state statuses for non-current execution contexts
	 * @throws DebugException
	 */
	private List<IExecutionStatus> createStoppedStatusForOtherThreads(IExecutionContext realStopContext, Collection<IExecutionContext> otherContexts) throws DebugException
	{
		List<IExecutionStatus> stopEvents = new ArrayList<IExecutionStatus>();

		for (IExecutionContext context : otherContexts)
		{
			if (!context.equals(realStopContext))
			{
				// Create a target-stop status for the other threads
				IExecutionStatus status = createStoppedStatus(RDDI_EVENT_STOP_CAUSE.RDDI_STOP_TARGSTOP, -1, context);
				stopEvents.add(status);
			}
		}

		return stopEvents;
	}

	/**
	 * Tidy up execution context states to match the current set of contexts
	 *
	 * @param contexts
	 */
	private void pruneExecContextStates(List<IExecutionContext> contexts)
	{
		// Entries are removed through the iterator to avoid a ConcurrentModificationException.
		// Pruning does not mark the state dirty, so removals are only reported with the next
		// change.
		Iterator<IExecutionContext> iContext = m_execContextStates.keySet().iterator();

		while (iContext.hasNext())
		{
			IExecutionContext context = iContext.next();

			if (!contexts.contains(context))
			{
				m_registerAccess.removeExecutionContext(context);
				iContext.remove();
			}
		}
	}

	/**
	 * @param cause the stop cause
	 * @param detail additional information relating to the cause
	 * @param execContext the execution context that has stopped
	 * @return the status for that context (type and stop address)
	 * @throws DebugException if an error occurs
	 */
	public IExecutionStatus createStoppedStatus(RDDI_EVENT_STOP_CAUSE cause, long detail, IExecutionContext execContext)
			throws DebugException {

		IExecutionContextStateInspector.CoreState state = getExecutionContextStateInspector().getCurrentCoreState(execContext, getAddressFactory());
		ILazyableAddress addr = new NonLazyAddress(state.addr);
		List<RegisterSetKey> regSetKeys = Collections.singletonList(new RegisterSetKey(state.registerFilter));

		IExecutionStatus stopEvent = null;

		switch (cause) {
		case RDDI_STOP_HALTED:
		case RDDI_STOP_SYNCH: {
			// Check whether the stop reason is a break point
			IAddress stopAddress = addr.getAddress();
			if (stopAddress != null) {

				try {
					// The first enabled breakpoint whose hardware, or else software, execution
					// address equals the stop address makes this a breakpoint stop.
					for (IBreakpoint breakpoint : m_connection.getBreakpointControl().listBreakpoints()) {
						if (breakpoint.isEnabled()) {
							IBreakpointCondition<IAddress> condition = breakpoint.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
							if (condition == null) condition = breakpoint.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
							if (condition != null) {
								IAddress breakAddress = condition.getValue();
								if (stopAddress.equals(breakAddress)) {
									return ExecutionStatusFactory.createStoppedBreakpointStatus(m_connection,
											execContext, addr, breakpoint,
										regSetKeys);
								}
							}
						}
					}
				} catch (DebugException e) {
					// Fall back below
				}
			}

			stopEvent = ExecutionStatusFactory
					.createStoppedStatus(m_connection, execContext,
							addr, regSetKeys);
			break;
		}
		case RDDI_STOP_STEP:
			stopEvent = ExecutionStatusFactory
					.createStoppedStepStatus(m_connection, execContext,
										addr, regSetKeys);
			break;
		case RDDI_STOP_SWBRK: {
			// get the software breakpoint using the id (detail).
			IBreakpoint breakpoint = m_breakpointInfo
				.getSoftwareBreakpointById(detail);

			stopEvent = ExecutionStatusFactory
					.createStoppedBreakpointStatus(m_connection, execContext,
										addr,
										breakpoint, regSetKeys);
			break;
		}
		case RDDI_STOP_HWBRK_ANY:
		case RDDI_STOP_HWBRK: {
			// get the hardware breakpoint using the id (detail).
			IBreakpoint breakpoint = m_breakpointInfo
					.getHardwareBreakpointById(detail);

			stopEvent = ExecutionStatusFactory
					.createStoppedBreakpointStatus(m_connection, execContext,
										addr,
										breakpoint, regSetKeys);
			break;
		}
		case RDDI_STOP_UNDEF:
		case RDDI_STOP_ABORT:
		case RDDI_STOP_RESET:
		case RDDI_STOP_INT:
		case RDDI_STOP_SWI:
		case RDDI_STOP_PROCEVENT: {
			// try to reverse engineer which vector caused the stop event.
			IBreakpoint breakpoint = null;

			String vector = mapStopEventToVectorName(cause, detail, state.vectorTable, state.addr);

			// this should only happen when a break was not set at this address
			if (vector != null) {
				breakpoint = m_breakpointInfo.getVectorBreakpoint(vector);
			}

			stopEvent = ExecutionStatusFactory
					.createStoppedBreakpointStatus(m_connection,
							execContext, addr,
										breakpoint, regSetKeys);
			break;
		}
		case RDDI_STOP_SIGNAL: {
			stopEvent = ExecutionStatusFactory
					.createStoppedSignalStatus(m_connection, execContext,
				addr, (int)detail, regSetKeys);
			break;
		}
		default:
			stopEvent = ExecutionStatusFactory
					.createStoppedStatus(m_connection, execContext,
							addr, regSetKeys);
		}

		return stopEvent;
	}

	/**
	 * Maps cause to vector names.
	 * @param cause the stopping cause.
	 * @param detail the stopping details.
	 * @param vectorTable the vector table used.
	 * @param addr the address involved.
	 * @return A four character string indicating which vector the stop reason is. Returns {@code null} if the vector
	 * can't be found.
	 */
	private String mapStopEventToVectorName(RDDI_EVENT_STOP_CAUSE cause,
			long detail, IExecutionContextStateInspector.VectorTable vectorTable, IAddress addr) {
		// With no stop address no vector is named for any cause.
		if (addr == null) {
			return null;
		}

		switch (cause) {
		// A PROCEVENT vector name is returned only when a vector breakpoint exists for it;
		// otherwise the result is null and the stop is reported with no breakpoint.
		case RDDI_STOP_PROCEVENT: {
			// The detail already holds the vector in decoded form as an ASCII string.
			String vector = vectorCodetoString(detail);

			if (vector != null) {
				// check if there is vector breakpoint set for this code.
				IBreakpoint breakpoint = m_breakpointInfo
						.getVectorBreakpoint(vector);

				if (breakpoint != null) {
					return vector;
				}
			}
			break;
		}
		case RDDI_STOP_UNDEF:
			switch (vectorTable) {
			case MONITOR:
				return "UND ";
			case NON_SECURE:
				return "UNDN";
			case HYPERVISOR:
				return "UNDH";
			// Vector tables other than the three named ones fall back to the plain names, padded
			// with a space to four characters where needed.
			default:
				break;
			}
			return "UND ";
		case RDDI_STOP_ABORT:
			// Only the low five bits of the stop address are checked: 0x0000000C and 0xFFFF000C
			// both give the PAB names; any other offset gives the DAB names.
			if ((addr.getAddress() & 0x1F) == 0x0C) {
				switch (vectorTable) {
				case MONITOR:
					return "PABM";
				case NON_SECURE:
					return "PABN";
				case HYPERVISOR:
					return "PABH";
				default:
					break;
				}
				return "PABT";
			}
			switch (vectorTable) {
			case MONITOR:
				return "DABM";
			case NON_SECURE:
				return "DABN";
			case HYPERVISOR:
				return "DABH";
			default:
				break;
			}
			return "DABT";
		case RDDI_STOP_RESET:
			return "RSET";
		case RDDI_STOP_INT:

			// An address whose low five bits are 0x1C, e.g. 0xFFFF001C, gives the FIQ names; any
			// other gives the IRQ names.
			if ((addr.getAddress() & 0x1F) == 0x1C) {
				switch (vectorTable) {
				case MONITOR:
					return "FIQM";
				case NON_SECURE:
					return "FIQN";
				case HYPERVISOR:
					return "FIQH";
				default:
					break;
				}
				return "FIQ ";
			}
			switch (vectorTable) {
			case MONITOR:
					return "IRQM";
				case NON_SECURE:
					return "IRQN";
				case HYPERVISOR:
					return "IRQH";
				default:
					break;
			}
			return "IRQ ";
		case RDDI_STOP_SWI:

			switch (vectorTable) {
			case MONITOR:
					return "SMIM";
				case NON_SECURE:
					return "SWIN";
				case HYPERVISOR:
					return "HVCH";
				default:
					break;
			}
			return "SWI ";
		default:
			break;
		}
		return null;
	}

	/**
	 * Bytes are read low first and bits above 32 are ignored, e.g. 0x20444E55 gives "UND ". Always
	 * four characters, never null.
	 */
	private String vectorCodetoString(long code) {
		return String.format("%1c%1c%1c%1c", (char)(code & 0xFF),
				(char)((code >> 8) & 0xFF), (char)((code >> 16) & 0xFF),
				(char)((code >> 24) & 0xFF));

	}

	private void updateState(List<IExecutionStatus> changedStates) {
		// Record received run and stop events, for later sending
		for (IExecutionStatus status : changedStates)
		{
			IExecutionContext context = status.getExecutionContext();

			// Putting an existing key replaces its status but keeps its position, so reported
			// states stay in the order each context was first seen.
			m_execContextStates.put(context, status);

			// New state for this context. Remove it from the observed list - its stop address will already have been updated.
			m_modfiedContexts.remove(context);
		}

		// State is always considered changed from events
		m_execContextStateDirty = true;
	}

	/**
	 * Only records the context; it is checked at the next reportStateChange.
	 */
	@Override
	public void executionContextStateChanged(IExecutionContext context) {
		// Context state may have changed. Record this for further checking.
		m_modfiedContexts.add(context);
	}

	/**
	 * Update stopped state information for any stopped contexts recorded in m_modifiedContexts.
	 *
	 * @throws DebugException if an error occurs.
	 */
	private void refreshStoppedStatuses() throws DebugException {
		// Only stopped contexts whose address has moved are rebuilt, and they become a plain
		// stopped status, so breakpoint or step detail in the old status is lost. The set is
		// cleared for every context, stopped or not.
		for (IExecutionContext context : m_modfiedContexts) {
			IExecutionStatus status = m_execContextStates.get(context);
			if (status != null && status.isStopped()) {
				// Get stopped state for this context, filtering for any cached state
				IExecutionContextStateInspector.CoreState state = getExecutionContextStateInspector().getCurrentCoreState(context, getAddressFactory());
				IAddress stopAddr = status.getStopAddress().getAddress();
				// Objects.equals so that a null stop address on either side compares without
				// error.
				if (!Objects.equals(stopAddr, state.addr)) {
					// Stop address for this context has changed, so record an updated status
					IExecutionStatus newStatus = ExecutionStatusFactory.createStoppedStatus(m_connection, context, new NonLazyAddress(state.addr), Collections.singletonList(new RegisterSetKey(state.registerFilter)));
					m_execContextStates.put(context, newStatus);
					m_execContextStateDirty = true;
				}
			}
		}

		m_modfiedContexts.clear();
	}

	/**
	 * If the state of execution has changed, trigger any events to report this.
	 *
	 * @throws DebugException if an error occurs.
	 */
	private void reportStateChange() throws DebugException {

		// Update stopped statuses if stop addresses have become stale.
		refreshStoppedStatuses();

		if (m_execContextStateDirty) {
			IEventSource eventSource = getEventSource();

			if (eventSource != null) {
				List<IExecutionStatus> contextStates = new ArrayList<>();

				// Every known context is sent, not only the changed ones.
				contextStates.addAll(m_execContextStates.values());

				boolean consistent = isStateConsistent(contextStates);
				ExecutionStateChangedEvent event = new ExecutionStateChangedEvent(m_connection, contextStates, consistent, consistent || m_expectingConsistentState);
				eventSource.sendEvent(event);
			}

			// Cleared even without an event source, so changes made while none is available are
			// not sent later.
			m_execContextStateDirty = false;
		}
	}

	private static boolean isIgnoredInConsistencyCalc(IExecutionStatus state) {
		// Powered down and held in reset states are left out of the consistency check
		if (state.isPoweredDown() || state.isHeldInReset()) {
			return true;
		}
		return false;
	}

	private static Collection<IExecutionStatus> filterIgnoredStates(Collection<IExecutionStatus> contextStates) {
		List<IExecutionStatus> result = new ArrayList<>();

		for (IExecutionStatus state : contextStates) {
			if (!isIgnoredInConsistencyCalc(state)) {
				result.add(state);
			}
		}

		return result;
	}

	/**
	 * Determine whether the supplied set of execution context states is consistent, which will be true if :
	 * <ul>
	 * <li>All of the contexts are running, OR</li>
	 * <li>All of the contexts are stopped, OR</li>
	 * <li>The types of the statuses are all the same</li>
	 * </ul>
	 * The consistency check is done ignoring any PoweredDown and HeldInReset states.
	 * @param contextStates
	 * @return true if the states are determined as consistent, false if not.
	 */
	private static boolean isStateConsistent(Collection<IExecutionStatus> contextStates) {
		contextStates = filterIgnoredStates(contextStates);

		boolean consistentState = true;
		// Fewer than two states after filtering always count as consistent, e.g. one running
		// context plus one powered down.
		if (contextStates.size() >= 2) {
			// Compare the first state with all others
			Iterator<IExecutionStatus> iState = contextStates.iterator();
			IExecutionStatus firstState = iState.next();

			// A running first state requires all states are running
			if (firstState.isRunning()) {
				while (iState.hasNext() && consistentState) {
					if (iState.next().isRunning() == false) {
						consistentState = false;
					}
				}
			} else if (firstState.isStopped()) {
				while (iState.hasNext() && consistentState) {
					if (iState.next().isStopped() == false) {
						consistentState = false;
					}
				}
			} else {
				// Some other state. Compare the concrete type.
				while (iState.hasNext() && consistentState) {
					// isInstance lets a subclass of the first state's class count as the same
					// kind.
					if (firstState.getClass().isInstance(iState.next()) == false) {
						consistentState = false;
					}
				}
			}
		}

		return consistentState;
	}

	/**
	 * Get the connection event source.
	 *
	 * @return the event source, or null if not available.
	 */
	private IEventSource getEventSource() {
		IEventSource eventSource = null;

		// Both getters return null when there is no connection or the feature is unsupported.
		if (m_connection != null) {
			try {
				eventSource = m_connection.getEventSource();
			} catch (FeatureNotSupportedException e) {
			}
		}

		return eventSource;
	}

	/**
	 * Get the address factory.
	 *
	 * @return the address factory, or null if not available.
	 */
	private IAddressFactory getAddressFactory() throws DebugException {
		IAddressFactory factory = null;

		if (m_connection != null) {
			try {
				factory = m_connection.getAddressFactory();
			} catch (FeatureNotSupportedException e) {
			}
		}

		return factory;
	}

	/**
	 * Perform any cache resets and other actions needed when source files/symbols are loaded.
	 *
	 * @throws DebugException if an error occurs
	 */
	public synchronized void symbolsResolved() throws DebugException {
		List<IExecutionContext> execContexts = m_execContextSupport.listExecutionContexts();

		pruneExecContextStates(execContexts);

		List<IExecutionStatus> newThreads = new ArrayList<>();

		for (IExecutionContext context : execContexts)
		{
			if (!m_execContextStates.containsKey(context))
			{
				// Contexts not seen before are recorded as stopped with a TARGSTOP cause.
				newThreads.add(createStoppedStatus(RDDI_EVENT_STOP_CAUSE.RDDI_STOP_TARGSTOP, -1, context));
			}
		}

		if (!newThreads.isEmpty())
		{
			updateState(newThreads);
		}

		// Reports even when no new context was found, which sends any state left dirty.
		reportStateChange();
	}

	/**
	 * Get the execution context state inspector. This ensures that the target abstraction component has been
	 * initialized before connecting to state notifications from the inspector.
	 *
	 * @return the execution context state inspector
	 * @throws DebugException if the inspector couldn't be created
	 */
	private IExecutionContextStateInspector getExecutionContextStateInspector() throws DebugException {
		// Created on first use; setup runs before this object registers as an observer, so no
		// notification arrives for an inspector that is not yet set up.
		if (m_stateInspector == null) {
			m_stateInspector = m_targetAbstraction.getExecutionContextStateInspector();
			m_stateInspector.setup(m_registerAccess);
			m_stateInspector.addExecutionStateChangedObserver(this);
		}
		return m_stateInspector;
	}
}
