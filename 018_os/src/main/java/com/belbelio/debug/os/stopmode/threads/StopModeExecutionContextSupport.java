package com.belbelio.debug.os.stopmode.threads;

import com.belbelio.debug.core.engine.connection.runcontrol.ExecutionContextBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.addresses.LazyAddress;
import com.belbelio.debug.core.interfaces.breakpoints.AggregateBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.StopFilterPriorities;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointEvent;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionContextChangedEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionContextRefreshEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.events.IEventSource;
import com.belbelio.debug.core.interfaces.events.IFilterPriority;
import com.belbelio.debug.core.interfaces.events.MultipleExecutionContextEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSSubControl;
import com.belbelio.debug.os.stopmode.Messages;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract base class that extends the {@link IExecutionContextSupport} of the
 * underling connection such that the threads in the OS kernel can also be
 * presented to the user of the Debugger. This class is responsible for ensuring
 * that the OS threads and existing core threads are kept in sync and that
 * breakpoints and core execution state changes are handled correctly. Classes
 * derived from this class should provide the variation of this support for
 * specific OS platforms.
 *
 */

public abstract class StopModeExecutionContextSupport implements IExecutionContextSupport, IOSSubControl
{
	protected boolean initialised = false;

	/**
	 * Internal flag determining if the OS abstraction is disabled. This is used
	 * by the class to prevent recursion when retrieving the OS Task list
	 */
	private boolean disabled = false;

	/**
	 * Internal flag determining if all of the OS threads should be shown
	 */
	private boolean showAllThreads = false;

	/**
	 * The connection this support is operating on.
	 */
	private IConnection connection;

	/**
	 * The execution context support provided by the underlying connection.
	 */
	private final IExecutionContextSupport underlyingSupport;

	/**
	 * The execution control context for this support.
	 */
	private final KernelExecutionControlContext executionControlContext;

	/**
	 * The execution state changed filter added to the event manager.
	 */
	private IEventFilter<ExecutionStateChangedEvent> executionStateChangedFilter;

	/**
	 * The multiple execution context event filter added to the event manager.
	 */
	private IEventFilter<MultipleExecutionContextEvent> contextEventFilter;

	/**
	 * The user breakpoint event filter added to the event manager
	 */
	private IEventFilter<UserBreakpointEvent> bpEventFilter;

	/**
	 * Override of {@link IEventFilter} that will ensure the core thread and OS
	 * threads are provided in an looked at the same time (appending the
	 * corresponding thread to complete the pairing if necessary).
	 */
	private class ExecutionContextEventFilter implements IEventFilter<MultipleExecutionContextEvent>
	{
		@Override
		public MultipleExecutionContextEvent filterEvent(MultipleExecutionContextEvent event)
			throws DebugException
		{
			// Events already carrying several contexts pass through untouched. A single-context
			// event is widened with its counterpart, so the core and OS thread are seen together.
			if(event.getExecutionContexts().size() > 1)
				return event;
			else
			{
				IExecutionContext other = getCorrespondingCoreOrProcess(event
					.getExecutionContexts().iterator().next());

				if(other != null)
				{
					// The contexts are copied into a new set rather than modified in place, and
					// the set drops a duplicate if the counterpart was already present.
					Set<IExecutionContext> contexts = new HashSet<IExecutionContext>(event
						.getExecutionContexts());

					contexts.add(other);
					event.setExecutionContexts(contexts);
				}

				return event;
			}
		}
	}

	/**
	 * Override of {@link IEventFilter} that will ensure the OS threads are
	 * correctly removed when the core target starts running. It will also try
	 * to ensure we start to see the correct threads
	 */
	private class ExecutionStateChangedEventFilter implements
		IEventFilter<ExecutionStateChangedEvent>
	{

		@Override
		public ExecutionStateChangedEvent filterEvent(ExecutionStateChangedEvent event)
			throws DebugException
		{
			return executionStateChangedEvent(event);
		}
	}

	/**
	 * Override of {@link IEventFilter} that will update the underlying
	 * breakpoint stop filter so that the context-based breakpoints work 
	 * in both the OS View and the Core View.
	 *
	 */
	private class UserBreakpointEventFilter implements IEventFilter<UserBreakpointEvent>
	{
		@Override
		public UserBreakpointEvent filterEvent(UserBreakpointEvent event) throws DebugException
		{
			IUserBreakpoint breakpoint = event.getBp();
			
			// Swap in the kernel-aware stop filter on each underlying breakpoint
			for (IUserAddressBreakpoint underlying : breakpoint.listUnderlyingBreakpoints()) { 
				 adaptContextSpecificBreakpointFilter(underlying.getInternalBreakpoint());
			}
			
			return event;
		}		
	};

	/**
	 * List of all OS Tasks as seen by the underlying support
	 */
	private List<IExecutionContext> tasks;

	/**
	 * List of all OS Tasks obtained from the target
	 */
	private List<IExecutionContext> allTasks;

	/**
	 * List of the currently scheduled tasks.
	 */
	private List<IExecutionContext> scheduledTasks;

	/**
	 * The multi-os abstraction instance
	 */
	protected final StopModeOSAbstraction osAbstraction;

	/**
	 * Retrieve the list all of the OS Kernel Tasks in the software platform
	 * that are currently scheduled to run. The given core execution contexts are used to
	 * determine the current running tasks.
	 * 
	 * @param coreExecutionContexts The list of core execution contexts that are currently running
	 * @return The list of scheduled tasks.
	 * @throws A
	 *             {@link DebugException} will be thrown if the list can not be
	 *             reliably obtained for some reason.
	 */
	protected abstract List<IExecutionContext> getScheduledOSTasks(List<IExecutionContext> coreExecutionContexts)
		throws DebugException;
	
	/**
	 * Retrieve the list of all OS Tasks that are currently active.
	 * @param coreExecutionContexts The list of core execution contexts.
	 * @param osActiveExecutionContexts The list of OS execution contexts (returned by {@link #getScheduledOSTasks(List)})
	 * @return The list of active tasks, which will include the running tasks.
	 * @throws A {@link DebugException} will be thrown if the list can not be obtained for some reason.
	 */
	protected abstract Set<IExecutionContext> getAllOSTasks(List<IExecutionContext> coreExecutionContexts, List<IExecutionContext> osActiveExecutionContexts) throws DebugException;

	/**
	 * Add connection settings specific to the derived stop mode operating
	 * system support. These settings will be added to the end of any existing
	 * settings of the specified connection.
	 * 
	 * @param connection
	 *            The connection for which the operating system settings are to
	 *            be added.
	 */
	public abstract void addSettings(IConnection connection) throws SettingsException;

	/**
	 * Determines if the Kernel is currently active.
	 * 
	 * @return True if the Kernel is running, false otherwise.
	 * @throws A
	 *             {@link DebugException} will be thrown if the kernel state can
	 *             not be reliably effectively read from the target for some
	 *             reason.
	 */
	public abstract boolean isKernelActive() throws DebugException;

	/**
	 * Create a new StopModeExecutionContextSupport using the given underlying
	 * IExecutionContextSupport instance.
	 * 
	 * @param underlyingSupport
	 */
	public StopModeExecutionContextSupport(IExecutionContextSupport underlyingSupport,
		StopModeOSAbstraction osAbstraction,
		KernelExecutionControlContext executionControlContext)
	{
		this.underlyingSupport = underlyingSupport;
		this.osAbstraction = osAbstraction;
		this.executionControlContext = executionControlContext;
	}

	@Override
	/**
	 * Returns ExecutionMode.ALL_CONTEXTS. Doesn't support individual stepping 
	 */
	public ExecutionMode getExecutionMode() throws DebugException
	{
		return ExecutionMode.ALL_CONTEXTS;
	}

	@Override	
	/**
	 * Throws a FeatureNotSupportedException - you cannot set the run mode
	 */
	public void setRunMode(ExecutionMode mode) throws FeatureNotSupportedException
	{
		throw new FeatureNotSupportedException(Messages.CANNOT_SET_STOP_MODE_RUN_MODE);
	}

	@Override
	public List<IExecutionContext> listExecutionContexts() throws DebugException
	{
		// Only cores that are not powered down, held in reset or paused are used to work out the
		// OS tasks.
		return listExecutionContexts(getActiveCores());
	}

	public List<IExecutionContext> listAllExecutionContexts() throws DebugException
	{
		return listAllExecutionContexts(getActiveCores());
	}

	@Override
	public boolean isExecutionContextTerminated(IExecutionContext execContext)
		throws DebugException
	{
		return !listAllExecutionContexts().contains(execContext);
	}

	@Override
	public List<IExecutionContextCluster> listAllClusters() throws DebugException
	{
		// Debug requests are passed straight through to the core connection.
		return underlyingSupport.listAllClusters();
	}

	@Override
	public void enableControl(IExecutionContext targetExecContext) throws DebugException
	{
		// This is set before the kernel check because getScheduledTasks() returns null unless
		// isReady(), and isReady() needs this flag. On failure it is cleared again, so the support
		// never reports ready without an active kernel.
		initialised = true;

		if(!isKernelActive())
		{
			initialised = false;
			throw new DebugException(Messages.KERNEL_NOT_ACTIVE);
		}
		
		IExecutionContext scheduled = getScheduledTasks();
		
		/*
		 * Ensure that the initial target execution context is set to the
		 * scheduled task.
		 */		
		getExecutionControlContext().updateLastOperationExecutionContext(scheduled);

		/*
		 * Filter ensures that the sync is always kept between the core threads
		 * and the OS threads
		 */
		executionStateChangedFilter = new ExecutionStateChangedEventFilter();
		contextEventFilter = new ExecutionContextEventFilter();
		bpEventFilter = new UserBreakpointEventFilter();

		// Breakpoints that already exist are adapted here. Ones added or changed later are adapted
		// through bpEventFilter.
		for (IBreakpoint bp : connection.getBreakpointControl().listBreakpoints()) {
			adaptContextSpecificBreakpointFilter(bp);
		}
		
		getConnection().getEventManager().addEventFilter(MultipleExecutionContextEvent.class,
			contextEventFilter, FilterPriorities.OS_ABSTRACTION);

		getConnection().getEventManager().addEventFilter(UserBreakpointEvent.class,
				bpEventFilter, FilterPriorities.OS_ABSTRACTION);

		/*
		 * ExecutionStateChangedEventFilter must be executed before the baseline
		 * event filter (otherwise nothing happens!)
		 */
		getConnection().getEventManager().addEventFilter(ExecutionStateChangedEvent.class, executionStateChangedFilter,
			new IFilterPriority()
			{
				public int getPriority()
				{
					// The priority is derived from OS_ABSTRACTION rather than fixed, so this
					// filter always sits exactly one step away from the other two filters
					// registered here. If OS_ABSTRACTION has priority N, this filter is registered
					// at N - 1.
					return FilterPriorities.OS_ABSTRACTION.getPriority() - 1;
				}
			});
	}

	@Override
	public void disableControl(IExecutionContext targetExecContext) throws DebugException
	{
		initialised = false;

		// The null checks let this run even if enableControl failed part-way. The fields are
		// cleared afterwards, so a second call removes nothing.
		if(bpEventFilter != null)
			getConnection().getEventManager().removeEventFilter(UserBreakpointEvent.class, bpEventFilter);

		if(contextEventFilter != null)
			getConnection().getEventManager().removeEventFilter(MultipleExecutionContextEvent.class,
				contextEventFilter);

		if(executionStateChangedFilter != null)
			getConnection().getEventManager().removeEventFilter(ExecutionStateChangedEvent.class,
				executionStateChangedFilter);
		
		contextEventFilter = null;
		bpEventFilter = null;
		executionStateChangedFilter = null;
	}

	@Override
	public void cleanupControl(IExecutionContext targetExecContext) throws DebugException
	{
	}
	
	/**
	 * This method is called to send event notifications to ensure the UI stays
	 * in sync. It is called when initialising.
	 * We have to be careful about the notifications we send in order to ensure
	 * the state of the debugger remains consistent
	 * 
	 * @throws DebugException
	 */
	public void sendEnabledContextChangeNotifications(IExecutionContext execContext,
		ExecutionStateChangedEvent event) throws DebugException
	{
		IEventSource source = connection.getEventSource();
		IExecutionContext scheduled = getScheduledTasks();

		// The order is refresh first, then the context selection, then the state event, so the
		// state refers to the context just selected.
		source.sendEvent(new ExecutionContextRefreshEvent(connection));
		source.sendEvent(new ExecutionContextChangedEvent(connection, scheduled));
		// Without an incoming event, one is built from the given context. Otherwise the given
		// event is rewritten through the same path the event filter uses.
		source
			.sendEvent(event == null ? createStateChangedEvent(execContext) : executionStateChangedEvent(event));
	}

	/**
	 * This method is called to send notifications to ensure the UI is in sync.
	 * This method is called when disconnecting. It moved the Debugger in the
	 * Core View selecting the first core.
	 * 
	 * @throws DebugException
	 */
	public void sendDisabledContextChangeNotifications() throws DebugException
	{
		// No notifications are sent while the connection is disconnecting.
		if(connection.isDisconnecting())
			return;
		
		IEventSource source = connection.getEventSource();
		// After disabling, selection falls back to a bare-metal core chosen by the OS abstraction.
		IExecutionContext core = osAbstraction.pickABareMetalExecContext();

		source.sendEvent(new ExecutionContextRefreshEvent(getConnection()));
		source.sendEvent(new ExecutionContextChangedEvent(getConnection(), core));
		source.sendEvent( createStateChangedEvent(core) );
	}
	
	public IAddressSpace getExecutionAddressSpace(IExecutionContext execContext) throws DebugException
	{
		ExecutionContextProperties props =execContext.getContextProperties();
        // Only stop-mode contexts without an underlying core get an address space, taken from the
        // OS image when it has a base address. Every other context gets null.
        if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT)) {
            if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
            {
                return null;
            } else {
                IImageSymbol image = osAbstraction.getOSImageSymbol();
        		if(image != null && image.hasBaseAddress())
        			return image.getBaseAddress().getAddressSpace();
        		else
        			return null;
            }
        } else {
            return null;
        }		
	}
	
	
	public void connect(IConnection connection) throws SettingsException
	{
		this.connection = connection;
	}
	
	public void disconnect()
	{
		this.connection = null;
	}
	
	public boolean isReady()
	{
		if (!initialised || isDisabled()) 
			return false;
		
		return true;
	}

	/**
	 * @return The connection interface this provider is operating on.
	 */
	public IConnection getConnection()
	{
		return connection;
	}
	
	/**
	 * Resets the active execution context that will have operations performed
	 * on it.
	 * */
	public void resetActiveContextKind() throws DebugException
	{
		getExecutionControlContext().updateLastOperationExecutionContext(getScheduledTasks());
	}

	/**
	 * Method to prevent the core thread that has been selected from
	 * disappearing whenever another thread in the core view stops. Also ensures
	 * that OS threads disappear from the UI when the core starts running again
	 * and the OS state is not set.
	 * 
	 * This method ensures consistency in the events coming out of the
	 * {@link IEventManager} so that the core thread and OS threads are all
	 * looked at at the same time and corrections are made when the OS or core
	 * target starts running.
	 * 
	 * @throws DebugException
	 */
	public ExecutionStateChangedEvent executionStateChangedEvent(ExecutionStateChangedEvent event)
		throws DebugException
	{
		if(isReady())
		{
			/*
			 * Construct a list of the stopped threads -- we need to do this to
			 * stop the selected execution context in the core view disappearing
			 * at any point.
			 */
			List<IExecutionContext> active = new ArrayList<IExecutionContext>();
			boolean running = false;
			boolean stopped = false;
			boolean poweredDown = false;
			boolean haveStopModeContexts = false;

			for(IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses())
			{
				/*
				 * If we stop in stop-mode (i.e. the execution context is already a stop
				 * mode execution context) we should be ok to assume we are stopped and
				 * can thus ignore all of this
				 */
				IExecutionContext eventContext = stateEvent.getExecutionContext();
				IProperties props = eventContext.getContextProperties();

				// The first stop-mode context in the event ends the scan and the event is returned
				// unchanged. Statuses already collected into the local flags are discarded.
				if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT) && props.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT).booleanValue())
				{
					haveStopModeContexts = true;
					break;
				}

				// Running is tested before stopped, so each status lands in exactly one bucket.
				// Powered-down, held-in-reset and paused contexts are never added to active, so
				// they are left out of the OS task lookups below.
				if(stateEvent.isRunning())
				{
					active.add(stateEvent.getExecutionContext());
					running = true;
				}
				else if(stateEvent.isStopped())
				{
					active.add(stateEvent.getExecutionContext());
					stopped = true;
				}
				else if(stateEvent.isPoweredDown() || stateEvent.isHeldInReset() || stateEvent.isPaused())
				{
					poweredDown = true;
				}
			}

			if (haveStopModeContexts)
				return event;

			List<IExecutionStatus> newStatuses = new ArrayList<IExecutionStatus>();
			List<IExecutionStatus> originalStatuses = event.getExecutionContextExecutionStatuses();

			/*
			 * Cycle through the various cases in which we need to handle the
			 * event
			 */
			if((!running && !poweredDown) || stopped)
			{
				/*
				 * The debugger has stopped running...
				 */
				if(stopped && !running)
				{
					/*
					 * If the debugger has come to a halt and we were last
					 * stopping in OS state then ensure that we remain there
					 */
					boolean useProcessContext = getExecutionControlContext()
						.wasLastExecutionContextStopModeContext();

					/*
					 * Refresh all OS state now that the target has stopped.
					 */
					scheduledTasks = null;
					tasks = null;
					allTasks = null;

					for(IExecutionContext context : listExecutionContexts(active))
					{
						newStatuses
							.add(createStoppedStatus(originalStatuses, context, useProcessContext));
					}
				}
				else
				{
					/*
					 * Mixed or empty state: mirror the statuses of the
					 * underlying cores onto the OS threads
					 */
					for(IExecutionContext context : listExecutionContexts(active))
					{
						IProperties props = context.getContextProperties();

						if(props.contains(StopModeThread.IS_STOP_MODE_CONTEXT))
						{
							if(props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
							{
								IExecutionContext underlying = props
									.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);

								IExecutionStatus status = findStatusForContext(originalStatuses,
									underlying);

								// OS threads whose core is in neither state are dropped from the
								// new event instead of inheriting a powered-down, reset or paused
								// status.
								if(status.isRunning() || status.isStopped())
									newStatuses.add(createCopyForContext(status, context));
							}
						}
						else
							newStatuses.add(findStatusForContext(originalStatuses, context));
					}
				}
			}
			else
			{
				/*
				 * If our execution state event is not setting the OS states
				 * properly then we need to reset them ourselves to ensure they
				 * don't remain running.
				 */
				for(IExecutionContext context : listExecutionContexts(active))
				{
					// While the cores run, every OS thread is forced to report running.
					if(context.getContextProperties().contains(StopModeThread.IS_STOP_MODE_CONTEXT))
					{
						newStatuses.add(ExecutionStatusFactory.createRunningStatus(getConnection(),
							context));
						continue;
					}
					else
						resetCoreOSProperties(context);

					newStatuses.add(findStatusForContext(originalStatuses, context));
				}
			}
			/*
			 * Create a new execution state changed event with the modified
			 * threads
			 */
			event = new ExecutionStateChangedEvent(event.getConnection(), newStatuses,
				event.isConsistentState(), event.expectingConsistentState());
		}

		return event;
	}

	/**
	 * Retrieve <code>True</code> if the OS abstraction is disabled or
	 * <code>false</code> otherwise.
	 */
	protected synchronized boolean isDisabled()
	{
		return disabled;
	}

	/**
	 * Internal mechanism for determining if the OS abstraction is disabled.
	 * 
	 * @param disabled
	 *            <code>True</code> if the OS abstraction is disabled, or
	 *            <code>False</code> otherwise.
	 */
	protected synchronized void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	/**
	 * Searches the active execution contexts seen by the debugger for one
	 * equal to the given core execution context. Note that the given context,
	 * although representing an execution context, will not be the same object
	 * as the one seen by the debugger -- we require the one the debugger has...
	 * 
	 * @param core
	 *            The execution context to start the search from
	 * @return The debugger context, or <code>null</code> if it could not be
	 *         found.
	 * @throws DebugException
	 */
	protected IExecutionContext getContextWithDebuggerIdentifier(IExecutionContext core)
		throws DebugException
	{
		List<IExecutionContext> contexts = getConnection().listActiveExecutionContexts();

		for(IExecutionContext context : contexts)
		{
			if(context.equals(core))
				return context;
		}

		return null;
	}

	/**
	 * @return The execution control context.
	 */
	protected KernelExecutionControlContext getExecutionControlContext()
	{
		return executionControlContext;
	}

	/**
	 * @return <code>True</code> if all OS threads should be displayed, or else
	 *         <code>False</code>.
	 */
	protected boolean showAllThreads()
	{
		return showAllThreads;
	}

	/**
	 * Sets whether to use all OS threads or just the scheduled threads for
	 * execution state changed events.
	 * 
	 * @param putAllThreads
	 *            Pass <code>True</code> for all threads, or else
	 *            <code>False</code> for scheduled threads.
	 * @param execContext
	 *            The execution context used to build the updated execution
	 *            event sent when the setting changes.
	 */
	protected void setShowAllThreads(IExecutionContext execContext, boolean putAllThreads)
	{
		// The XOR is true only when the new value differs from the current one, so a state event
		// is sent only on a real change.
		boolean changed = this.showAllThreads ^ putAllThreads;
		this.showAllThreads = putAllThreads;

		if(changed)
			executionListChanged(execContext);
	}

	/**
	 * The execution support provided by the underlying connection.
	 */
	protected IExecutionContextSupport getUnderlyingSupport()
	{
		return underlyingSupport;
	}

	protected List<IExecutionContext> listAllExecutionContexts(List<IExecutionContext> coreExecutionContexts)
		throws DebugException
	{
		// The underlying contexts are listed before the readiness check. When not ready, they are
		// returned alone with no OS tasks added.
		List<IExecutionContext> underlying = getUnderlyingSupport().listExecutionContexts();

		if(!isReady())
			return underlying;

		// The combined list is cached until executionStateChangedEvent clears it on a stop.
		if(allTasks == null)
		{
			try
			{
				List<IExecutionContext> contexts = new ArrayList<IExecutionContext>(underlying);
				contexts.addAll(getAllOSTasks(coreExecutionContexts, underlying));
								
				// Collections.sort requires the contexts to be mutually comparable, so the cores
				// and OS tasks end up interleaved in their natural order.
				Collections.sort(contexts);

				allTasks = contexts;
			}
			catch(DebugException ex)
			{
				throw new DebugException(Messages.UNABLE_TO_READ_TASK_LIST, ex);
			}
		}

		return allTasks;
	}

	/**
	 * Retrieves the list of the scheduled tasks.
	 * @param coreExecutionContexts The list of core execution contexts that are currently running
	 * @return The list of scheduled tasks.
	 * @throws DebugException
	 */
	protected List<IExecutionContext> getScheduledTasks(List<IExecutionContext> coreExecutionContexts)
		throws DebugException
	{
		if(scheduledTasks == null)
		{
			/*
			 * Disabled is set to true because getScheduledTasks can call
			 * methods in IExecutionControl, which will in turn end up calling
			 * the various checks -- as this involves memory reads in the target
			 * it is possible to get in a loop...
			 */
			boolean isDisabled = isDisabled();

			setDisabled(true);

			try
			{
				// The cached list stays null if this throws, so the next call retries the read.
				scheduledTasks = getScheduledOSTasks(coreExecutionContexts);
			}
			finally
			{
				setDisabled(isDisabled);
			}
		}

		return scheduledTasks;
	}

	private List<IExecutionContext> listExecutionContexts(List<IExecutionContext> coreExecutionContexts)
			throws DebugException
	{
		if(showAllThreads())
			return listAllExecutionContexts(coreExecutionContexts);

		List<IExecutionContext> underlying = underlyingSupport.listExecutionContexts();

		if(!isReady())
			return underlying;

		if(tasks == null)
		{
			// The set collapses duplicate scheduled tasks. It is not checked against the
			// underlying cores, so a task equal to a core would appear twice.
			Set<IExecutionContext> contexts = new HashSet<IExecutionContext>();

			contexts.addAll(getScheduledTasks(coreExecutionContexts));

			ArrayList<IExecutionContext> tasks = new ArrayList<IExecutionContext>(contexts.size());

			tasks.addAll(underlying);
			tasks.addAll(contexts);
			Collections.sort(tasks);

			// The cache field is assigned only once the list is complete and sorted. A failure
			// while reading the scheduled tasks therefore leaves it null.
			this.tasks = tasks;
		}

		return this.tasks;
	}

    /**
     * Get the list of active cores
     *
     * @return list of active cores
     * @throws DebugException
     */
    private List<IExecutionContext> getActiveCores() throws DebugException
    {
    	List<IExecutionContext> underlying = getUnderlyingSupport().listExecutionContexts();

    	List<IExecutionContext> active = new ArrayList<IExecutionContext>();
    	for (IExecutionContext context : underlying)
    	{
    		// Only cores that are not powered down, held in reset or paused are treated as active
    		// for the OS task lookups.
    		if ((!getConnection().isPoweredDown(context)) && (!getConnection().isHeldInReset(context)) && (!getConnection().isPaused(context)))
    			active.add(context);
    	}

    	return active;
    }

	/**
	 * If using the OS executeListChangeHandler then it is likely that the
	 * list of debugger-managed OS threads-cores-processes etc will change
	 * irrespective of the core execution state and so this method ensures a
	 * consistent stop event occurs such that the relevant thread (the
	 * execution context on which we most recently executed an interaction API
	 * call) remains selected.
	 */
	private void executionListChanged(IExecutionContext execContext)
	{
		try
		{
			IExecutionContext scheduled = getScheduledTasks();

			if(scheduled != null)
			{
				connection
					.getEventSource().sendEvent(createStateChangedEvent(execContext));
			}
		}
		catch(DebugException e)
		{
			/*
			 * Ignored: the state event is only sent on a best-effort basis.
			 */
		}
	}

	private IExecutionStatus createStoppedStatus(IExecutionContext context, List<RegisterSetKey> keys)
	{
		// The execution address is resolved only when first requested, and the read runs as an
		// engine task on the connection.
		ILazyableAddress addr = new LazyAddress()
		{
			@Override
			protected IAddress createAddress() throws DebugException
			{
				return connection.execute(new IEngineTask<DebugException, IAddress>()
				{
					public IAddress run() throws DebugException
					{
						return connection.getExecutionState().getExecutionAddress(context);
					}
				});
			}
		};

		return ExecutionStatusFactory.createStoppedStatus(connection, context, addr, keys);
	}

	private IExecutionStatus createCopyForContext(IExecutionStatus original,
		IExecutionContext context) throws DebugException
	{
		IExecutionStatus newStatus = original.createCopy();
		newStatus.setExecutionContext(context);
		return newStatus;
	}

	private void resetCoreOSProperties(IExecutionContext context) throws DebugException
	{
		ExecutionContextProperties props = context.getContextProperties();

		if(props.contains(StopModeThread.OS_EXEC_CONTEXT))
		{
			props.removeProperty(StopModeThread.OS_EXEC_CONTEXT);
		}
	}

	private IExecutionStatus findStatusForContext(List<IExecutionStatus> statuses,
		IExecutionContext context)
	{
		for(IExecutionStatus stateEvent : statuses)
		{
			if(stateEvent.getExecutionContext().equals(context))
				return stateEvent;
		}

		return null;
	}

	private IExecutionStatus createStoppedStatus(List<IExecutionStatus> originals,
		IExecutionContext context, boolean useProcessContext) throws DebugException
	{
		IExecutionStatus status;

		IProperties candidateProps = context.getContextProperties();

		// In OS mode, an OS thread copies its core's status and a core gets a fresh stopped status
		// unless it is powered down, held in reset or paused. Otherwise, cores keep their original
		// status and stop-mode contexts get a fresh stopped status.
		if(useProcessContext)
		{
			if(candidateProps.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
			{
				IExecutionContext underlyingContext = candidateProps
					.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
				IExecutionStatus original = findStatusForContext(originals, underlyingContext);
				status = createCopyForContext(original, context);
			}
			else
			{
				IExecutionStatus original = findStatusForContext(originals, context);

				if(!original.isPoweredDown() && !original.isHeldInReset() && !original.isPaused())
					status = createStoppedStatus(context, original.getRegisterSetKeys());
				else
					status = original;
			}
		}
		else
		{
			if(!candidateProps.contains(StopModeThread.IS_STOP_MODE_CONTEXT))
				status = findStatusForContext(originals, context);
			else
				status = createStoppedStatus(context, getConnection().getRegisterContext(context)
					.getRegisterSetKeys());
		}

		return status;
	}

	private IExecutionContext getCorrespondingCoreOrProcess(IExecutionContext original)
			throws DebugException
	{
		ExecutionContextProperties props = original.getContextProperties();

		// An OS thread maps straight to its core. A core needs a linear search over the listed
		// contexts for the first OS thread that points back at it, and null is returned if none
		// does.
		if(props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
		{
			return props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
		}

		for(IExecutionContext context : listExecutionContexts())
		{
			props = context.getContextProperties();

			if(props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT)
					&& props
							.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT).equals(original))
				return context;
		}

		return null;
	}

	private ExecutionStateChangedEvent createStateChangedEvent(IExecutionContext underlying)
		throws DebugException
	{
		// The PC register is looked up once, in the given context's register set. Its value is
		// then read separately for each listed context when its address is needed.
		final IRegister pc = getConnection().getRegisterContext(underlying).findRegister(
			ARMRegisterNames.PC);
		final IAddressSpace space = getConnection().getExecutionState()
			.getExecutionAddressSpace(underlying);

		List<IExecutionContext> contexts = listExecutionContexts();
		List<IExecutionStatus> execStatuses = new ArrayList<IExecutionStatus>();

		for(final IExecutionContext context : contexts)
		{
			final ExecutionContextProperties props = context.getContextProperties();
			IExecutionContext core;

			if(props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
			{
				core = props
					.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
			}
			else
				core = context;

			// Each context takes its status from its core. The checks run in a fixed order:
			// running, powered down, held in reset, paused, and otherwise stopped.
			if(getConnection().isRunning(core))
			{
				execStatuses
					.add(ExecutionStatusFactory.createRunningStatus(getConnection(), context));
			}
			else if(getConnection().isPoweredDown(core))
			{
				execStatuses.add(ExecutionStatusFactory.createPoweredDownStatus(getConnection(),
					context));
			}
			else if(getConnection().isHeldInReset(core))
			{
				execStatuses.add(ExecutionStatusFactory.createHeldInResetStatus(getConnection(),
					context));
			}
			else if(getConnection().isPaused(core))
			{
				execStatuses
					.add(ExecutionStatusFactory.createPausedStatus(getConnection(), context));
			}
			else
			{
				ILazyableAddress addr = new LazyAddress()
				{
					@Override
					protected IAddress createAddress() throws DebugException
					{
						return getConnection().execute(new IEngineTask<DebugException, IAddress>()
						{
							public IAddress run() throws DebugException
							{
								return space.createAddress(pc.getValueAsLong(context));
							}
						});
					}
				};

				execStatuses.add(ExecutionStatusFactory.createStoppedStatus(getConnection(),
					context, addr, getConnection().getRegisterContext(core).getRegisterSetKeys()));
			}
		}
		// The synthesized event is always marked consistent and expected to be consistent.
		return new ExecutionStateChangedEvent(getConnection(), execStatuses, true, true);
	}

	/**
	 * Gets the first entry in the scheduled task list from the OS abstraction
	 * layer.
	 *
	 * @return The first scheduled task, or <code>null</code> if there is none
	 *         or the support is not ready.
	 * @throws DebugException Indicates the scheduled tasks could not be determined.
	 */
	protected IExecutionContext getScheduledTasks() throws DebugException
	{
		// Returns the first scheduled task. The result is null when the support is not ready or no
		// task is scheduled.
		if (isReady()) {
			List<IExecutionContext> tasks = getScheduledTasks(getActiveCores());
			
			if(!tasks.isEmpty())
				return tasks.get(0);
		}
		
		return null;
	}

	/**
	 * Converts a simple context-specific filter to something that works with
	 * OS aware contexts.
	 * 
	 */
	private void adaptContextSpecificBreakpointFilter(IBreakpoint bp) throws DebugException {

		// Breakpoints without an execution-context condition are left unchanged.
		IBreakpointCondition<Collection<IExecutionContext>> contextsCondition = bp.findSelectedCondition(BreakpointConditions.EXEC_CONTEXTS);
				
		if (contextsCondition != null) {
			AggregateBreakpointStopFilter bpStopFilter = bp.getBreakpointProperties().getBreakpointStopFilter();

			IBreakpointStopFilter toRemove = null;
			// Only the first plain execution-context filter is replaced. The kernel filter is not
			// an ExecutionContextBreakpointStopFilter, so adapting the same breakpoint again finds
			// nothing to remove and never stacks a second kernel filter.
			for (IBreakpointStopFilter contextStopFilter : bpStopFilter.getFilters()) {
				if (contextStopFilter instanceof ExecutionContextBreakpointStopFilter) {
					toRemove = contextStopFilter;
					break;
				}
			}

			if (toRemove != null) {
				bpStopFilter.remove(toRemove);
				bpStopFilter.add(new KernelExecutionContextBreakpointStopFilter(), StopFilterPriorities.EXECUTION_CONTEXT);
			}			
		}
	}
	
	/**
	 * Creates breakpoint filters that work with Kernel Execution Contexts, amending a provided
	 * filter to one that knows how to sort out its Kernel specific requirements.  
	 */
	private class KernelExecutionContextBreakpointStopFilter implements IBreakpointStopFilter {

		@Override
		public boolean shouldStop(IConnection connection, IExecutionContext execContext, IBreakpoint bp)
			throws DebugException
		{	
			IBreakpointCondition<Collection<IExecutionContext>> contextsCondition = bp.findSelectedCondition(BreakpointConditions.EXEC_CONTEXTS);
			
			if (contextsCondition != null) {
				Collection<IExecutionContext> contexts = contextsCondition.getValue();
				
				// The breakpoint stops if its selected contexts include either the stopping
				// context or its core/OS-thread counterpart. With no context condition, it always
				// stops.
				if ((!contexts.contains(execContext))) {
				
					IExecutionContext correspondingCoreOrProcess = getCorrespondingCoreOrProcess(execContext);
					
					return contexts.contains(correspondingCoreOrProcess);				
				}
			}
			
			return true;
		}

		@Override
		public boolean hasSideEffects()
		{
			// The filter only inspects the breakpoint's conditions and context properties.
			return false;
		}

		@Override
		public boolean isTransient()
		{
			return true;
		}	
		
	}
}
