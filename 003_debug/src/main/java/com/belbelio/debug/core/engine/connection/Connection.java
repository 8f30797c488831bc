/*
 * Acts as the engine-side connection to a debug target. It builds its helper objects and event
 * observers and filters once, in the constructor. connect() then picks a target abstraction from
 * the target's architecture, and an OS abstraction from the properties or the target abstraction's
 * bare-metal one. It adapts and connects the target connection, waits for each active context to
 * leave the UNKNOWN state, and only then marks itself CONNECTED and sends a ConnectEvent.
 * Per-context run state lives in the execution state controller, which an
 * ExecutionStateChangedEvent observer updates and the isRunning/isStopped family reads.
 * disconnect() runs cleanup in a fixed order and shuts the event manager down, and a static slot
 * tracks the latest live instance so that, in one-instance mode, a leftover one is destroyed when
 * a new one is built.
 */
package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.addresses.AddressDescriber;
import com.belbelio.debug.core.engine.addresses.AddressFactory;
import com.belbelio.debug.core.engine.breakpoints.AutoRemoveBreakpointsSetting;
import com.belbelio.debug.core.engine.breakpoints.BreakpointImpl;
import com.belbelio.debug.core.engine.breakpoints.UserBreakpointControl;
import com.belbelio.debug.core.engine.connection.runcontrol.ConnectionRunControl;
import com.belbelio.debug.core.engine.connection.runcontrol.ExecutionStateController;
import com.belbelio.debug.core.engine.connection.runcontrol.IExecutionStateController;
import com.belbelio.debug.core.engine.connection.runcontrol.RunControlExecutionState;
import com.belbelio.debug.core.engine.execution.NullExecutionContext;
import com.belbelio.debug.core.engine.expressions.SimpleExpressionEvaluator;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.image.ImageChangedObserver;
import com.belbelio.debug.core.engine.image.ImageControl;
import com.belbelio.debug.core.engine.memory.CodeMemoryAccess;
import com.belbelio.debug.core.engine.memory.DataMemoryAccess;
import com.belbelio.debug.core.engine.memory.MemoryContext;
import com.belbelio.debug.core.engine.memory.MemoryMap;
import com.belbelio.debug.core.engine.registers.RegisterContext;
import com.belbelio.debug.core.engine.registers.RegisterSetStateController;
import com.belbelio.debug.core.engine.registers.RegisterTable;
import com.belbelio.debug.core.engine.sources.SourceLocate;
import com.belbelio.debug.core.engine.sources.SourceLocationTable;
import com.belbelio.debug.core.engine.stack.StackChangedFilter;
import com.belbelio.debug.core.engine.stack.StackWalker;
import com.belbelio.debug.core.engine.symbols.SymbolTableFactory;
import com.belbelio.debug.core.engine.symbols.macros.MacroTable;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescriber;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.connection.IRuntimeParametersControl;
import com.belbelio.debug.core.interfaces.connection.ITargetDetails;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ConnectEvent;
import com.belbelio.debug.core.interfaces.events.ConnectionLostEvent;
import com.belbelio.debug.core.interfaces.events.DisconnectEvent;
import com.belbelio.debug.core.interfaces.events.DisconnectingEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionContextChangedEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.IEventSource;
import com.belbelio.debug.core.interfaces.events.MemoryWriteEvent;
import com.belbelio.debug.core.interfaces.events.RegisterWriteEvent;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IFunctionCall;
import com.belbelio.debug.core.interfaces.execution.IFunctionReturnValue;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.execution.ITask;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expreval.ISimpleExpressionEvaluator;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.ImageChangedEvent;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDecoder;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDisassembler;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IFlashProgrammingInfo;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.memory.IMemoryContext;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterCacheControl;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingInfo;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.signals.ISignalControl;
import com.belbelio.debug.core.interfaces.signals.IVectorSupport;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.stack.IStackContext;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.stack.StackFrameDecoderTableProperties;
import com.belbelio.debug.core.interfaces.symbols.IMacroTable;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.IOSVersion;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.IVirtualizationState;
import com.belbelio.debug.core.interfaces.target.abstraction.TargetAbstractionConnectionProperties;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARM64GdbServer;
import com.belbelio.debug.core.interfaces.target.capabilities.CapabilityNotFoundException;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityNode;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextLocalStorageControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSLogControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModuleControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.core.targetabstraction.oban.ObanAndARMTargetAbstraction;
import com.belbelio.debug.core.targetabstraction.oban.ObanTargetAbstraction;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.SemihostingBareMetalOSAbstraction;
import com.belbelio.text.FormattedException;
import com.belbelio.text.IMessage;
import com.belbelio.util.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * An implementation of an IConnection to a low-level debug entity
 * such as a simulation model or hardware.
 * </p>
 */
@SuppressWarnings("deprecation")
public class Connection extends ConnectionBase implements IBreakpointControl, IExecutionState, ISymbolController, IStackContext, IReset, ITargetDetails {
	
	/**
	 * Most recently constructed Connection that destroyComponents has not yet released; it is read
	 * and written only inside the synchronized static methods, so all access shares the class
	 * lock.
	 */
	private static Connection previousInstance;
	/**
	 * Exception created when previousInstance was constructed, kept only to carry that creator's
	 * call stack for the leftover-instance log message.
	 */
	private static Exception previousInstanceCreator;
	/**
	 * Off unless setAllowOnlyOneInstance(true) is called; when off, a new instance simply replaces
	 * the remembered one without destroying it.
	 */
	private static boolean allowOnlyOneInstance;
	
	
	/**
	 * Synchronized like rememberInstance and forgetInstance, so a mode change cannot interleave
	 * with an instance being recorded or released.
	 */
	public static synchronized void setAllowOnlyOneInstance(boolean allowOnlyOneInstance) {
		Connection.allowOnlyOneInstance = allowOnlyOneInstance;
	}
	
	/**
	 * Called as the constructor's last step; in one-instance mode it logs and destroys any
	 * instance still registered, then records cn and its creation stack.
	 */
	private static synchronized void rememberInstance(final Connection cn) {
		
		if (allowOnlyOneInstance && previousInstance != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Left-over Connection instance detected: ");
			
			sb.append("destroying now");
			sb.append(Platform.LS);
			
			sb.append("Stack of caller who didn't clean up:");
			sb.append(Platform.LS);
			
			// The Exception was created inside rememberInstance, so frame 0 is rememberInstance
			// and frame 1 the Connection constructor; starting at index 2 prints only the code
			// that built the leftover connection.
			StackTraceElement[] frames = previousInstanceCreator.getStackTrace();
			for (int i = 2; i < frames.length; i++) {
				sb.append('\t');
				sb.append(frames[i]);
				sb.append(Platform.LS);
			}
			log.debug(sb.toString());
			// The new instance replaces the old one at the next step whether or not this destroy
			// call managed to release it.
			previousInstance.destroy();
		}
		
		previousInstance = cn;
		// Captures the current stack, which at this point runs through the constructor of cn, for
		// use if cn is itself later found left over.
		previousInstanceCreator = new Exception();
	}
	
	/**
	 * Clears the slot only when cn is the instance recorded there, so destroying an older, already
	 * replaced connection leaves the newer registration intact.
	 */
	private static synchronized void forgetInstance(final Connection cn) {
		if (cn == previousInstance) {
			previousInstance = null;
			previousInstanceCreator = null;
		}
	}

	/**
	 * Stays null until connect() assigns it from selectTargetAbstraction; several getters below
	 * dereference it directly, while others first pass it through checkSupported.
	 */
	private ITargetAbstraction targetAbstraction = null;

	/**
	 * Set during connect() either from the OPERATING_SYSTEM property, which may hold null, or from
	 * the target abstraction's bare-metal OS abstraction.
	 */
	private IOperatingSystemAbstraction operatingSystemAbstraction = null;

	/**
	 * Symbol, macro and source-location tables are created once per Connection and are not
	 * recreated by connect() or disconnect().
	 */
	private final ISymbolTable symbolTable = SymbolTableFactory.getSymbolTable(true);
	private final IMacroTable macroTable = new MacroTable();
	private final SourceLocationTable sourceLocationTable = new SourceLocationTable();
	/**
	 * Not final because connect() may wrap it in the OS abstraction's memory-context shim; later
	 * calls then go through the wrapper.
	 */
	private IMemoryContext memoryContext = new MemoryContext();
	/**
	 * Created fresh on every connect(), so a reconnect starts with an empty decoder table.
	 */
	private IMemoryAreaTable<StackFrameDecoderTableProperties> stackFrameDecoderTable;
	/**
	 * Breakpoints created through createBreakpoint; null until the first connect() and replaced by
	 * an empty list on each connect().
	 */
	private List<IBreakpoint> breakpoints;
	/**
	 * Static because the static rememberInstance also logs through it.
	 */
	private static Log log = LogFactory.getLog(Connection.class);
	private ConnectionProperties connProps;
	private ISourceFileLocate sourceLocate;
	
	private final ConnectionRunControl runControl;
	/**
	 * Instance field initializers run after the super constructor returns and before the
	 * constructor body, so this manager already exists when the body registers observers through
	 * getEventManager().
	 */
	private final ConnectionEventManager eventManager = new ConnectionEventManager(this);
	private final IImageControl imageControl;
	private final IMemoryAccess dataMemoryAccess;
	private final ICodeMemoryAccess codeMemoryAccess;
	/**
	 * Null until connect(); getStackWalker and getTopLevelStackFrame guard with checkConnected,
	 * but invalidateStack does not.
	 */
	private StackWalker stackWalker;
	private final ISignalControl signalControl;
	private final IAddressDescriber addressDescriber;
	private final IAddressFactory addressFactory;
	private IEventObserver<ExecutionStateChangedEvent> stateObserver;
	/**
	 * One filter instance is registered for five event types in the constructor, so it sees
	 * context, state, register, memory and reset events alike.
	 */
	private final IEventFilter<IEvent> stackChangedFilter;
	private final IUserBreakpointControl userBreakpointControl;
	private final ImageChangedObserver imageChangedObserver;
	
	private final ConnectionStateController connectionStateController;
	private final IExecutionStateController executionStateController;
	private final RegisterSetStateController registerSetStateController;

	/**
	 * Replaced on each connect(): first by a new RegisterTable, then possibly by the table the
	 * target connection's register provider returns.
	 */
	private IRegisterTable registerTable;

	/**
	 * True only during the main path of disconnect(); it blocks re-entry and tells destroy() not
	 * to shut the event manager down a second time.
	 */
	private boolean disconnecting;

	private ISimpleExpressionEvaluator simpleExpressionEvaluator;
	
	/**
	 * Static and shared by all instances; returned by getDataModelControl when the OS abstraction
	 * reports no data model support.
	 */
	private static IDataModelControl EMPTY_DATA_MODEL = new EmptyDataModelControl();

	/**
	 * Creates a new connection to a debug entity.
	 * @param targetConnection - protocol interface for connecting the debugger to a remote debug entity
	 */
	public Connection(ITargetConnection targetConnection) throws DebugException {
		// The base class gets the target connection first; the helpers below each receive this and
		// are created before any observer that might use them is registered.
		super(targetConnection);
		this.runControl = new ConnectionRunControl(this);
		this.imageControl = new ImageControl(this);
		this.dataMemoryAccess = new DataMemoryAccess(this);
		this.codeMemoryAccess = new CodeMemoryAccess(this);
		this.userBreakpointControl = new UserBreakpointControl(this);
		this.addressDescriber = new AddressDescriber(this);
		this.signalControl = new SignalControl(this);
		this.addressFactory = new AddressFactory(this);
		this.connectionStateController = new ConnectionStateController(this);
		this.executionStateController = new ExecutionStateController(this);
		this.registerSetStateController = new RegisterSetStateController();
		this.simpleExpressionEvaluator = new SimpleExpressionEvaluator(this);

		// Translates each per-context status in an ExecutionStateChangedEvent into a
		// RunControlExecutionState held by the execution state controller.
		stateObserver = new IEventObserver<ExecutionStateChangedEvent>() {
			@Override
			public void observeEvent(ExecutionStateChangedEvent event) {
				// Drops intermediate reports, meaning events that are not consistent yet but
				// expect a consistent one to follow; the later consistent event then carries the
				// states.
				if (!event.isConsistentState() && event.expectingConsistentState()) {
					return;
				}
				
				for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
					IExecutionContext execContext = stateEvent.getExecutionContext();
					RunControlExecutionState currentState = executionStateController.getExecutionState(execContext);
					// Checks run in this order and the first match wins; a status that matches
					// none of the six cases leaves the context's recorded state unchanged.
					if (stateEvent.isTerminated()) {
						executionStateController.setExecutionState(execContext, RunControlExecutionState.TERMINATED);
					} else if (stateEvent.isRunning()) {
						executionStateController.setExecutionState(execContext, RunControlExecutionState.RUNNING);
					} else if (stateEvent.isStopped()) {
						// A stop report clears the run control's stopping flag for the context
						// even when the recorded state is left as SUSPENDED.
						runControl.state.setStopping(execContext, false);
						// A SUSPENDED context keeps SUSPENDED on a stop report, so isRunning,
						// which counts SUSPENDED as running, keeps returning true for it.
						if (currentState != RunControlExecutionState.SUSPENDED) {
							executionStateController.setExecutionState(execContext, RunControlExecutionState.STOPPED);
						}
					} else if (stateEvent.isHeldInReset()) {
						executionStateController.setExecutionState(execContext, RunControlExecutionState.HELD_IN_RESET);
					} else if (stateEvent.isPoweredDown()) {
						executionStateController.setExecutionState(execContext, RunControlExecutionState.POWERED_DOWN);
					} else if (stateEvent.isPaused()) {
						executionStateController.setExecutionState(execContext, RunControlExecutionState.PAUSED);
					}
				}
			}
		};
		getEventManager().addEventObserver(ExecutionStateChangedEvent.class, stateObserver);
		
		// Observer for ConnectionLostEvent, given the same event manager this connection exposes.
		getEventManager().addEventObserver(ConnectionLostEvent.class, new ConnectionLostEventObserver(getEventManager()));
		
		stackChangedFilter = new StackChangedFilter(this);
		// All five registrations use FilterPriorities.BASE.
		getEventManager().addEventFilter(ExecutionContextChangedEvent.class, stackChangedFilter, FilterPriorities.BASE);
		getEventManager().addEventFilter(ExecutionStateChangedEvent.class, stackChangedFilter, FilterPriorities.BASE);
		getEventManager().addEventFilter(RegisterWriteEvent.class, stackChangedFilter, FilterPriorities.BASE);
		getEventManager().addEventFilter(MemoryWriteEvent.class, stackChangedFilter, FilterPriorities.BASE);
		getEventManager().addEventFilter(ResetEvent.class, stackChangedFilter, FilterPriorities.BASE);
		
		this.imageChangedObserver = new ImageChangedObserver();
		getEventManager().addEventObserver(ImageChangedEvent.class, imageChangedObserver);
		// After a reset the numbering of execution contexts starts over, so contexts seen later
		// are numbered afresh by the filter below.
		getEventManager().addEventObserver(ResetEvent.class, new IEventObserver<ResetEvent>() {
			@Override
			public void observeEvent(ResetEvent event) {
				resetExecutionContextNumbering();
			}
		});
		
		// Gives each context carried by an ExecutionContextChangedEvent a number before later
		// filters and observers see the event; events without a context pass through untouched.
		getEventManager().addEventFilter(ExecutionContextChangedEvent.class, new IEventFilter<ExecutionContextChangedEvent>() {
			@Override
			public ExecutionContextChangedEvent filterEvent(ExecutionContextChangedEvent event) throws DebugException {
				IExecutionContext context = event.getExecutionContext();
				if (context != null) {
					assignExecutionContextNumber(context);
				}
				return event;
			}
		}, FilterPriorities.BASE);
		
		// Registered only after every step above succeeded, so a constructor that throws earlier
		// leaves the static slot unchanged.
		rememberInstance(this);
	}

	/**
	 * Runs the task through the connection's event manager and returns its result or rethrows its
	 * typed exception.
	 */
	@Override
	public <E extends DebugException, T> T execute(IEngineTask<E, T> task) throws DebugException, E {
		return eventManager.execute(task);
	}
	
	/**
	 * Allowed only from DISCONNECTED; otherwise throws CONNECT_ERROR. Steps run in a set order:
	 * reset per-connection objects, connect the target, choose the abstractions, connect each
	 * component, enable events, wait for known states, mark CONNECTED, announce, and optionally
	 * stop running contexts.
	 */
	@Override
	public void connect(final ConnectionProperties properties) throws DebugException {
		log.debug("Connecting " + properties.toString());

		if (connectionStateController.getConnectionState() != ConnectionState.DISCONNECTED) {
			throw new DebugException(Messages.CONNECT_ERROR);
		}

		// From here on isConnected() returns true, since it only rejects DISCONNECTED, so
		// checkConnected-guarded getters work during the rest of connect().
		connectionStateController.setConnectionState(ConnectionState.CONNECTING);

		properties.setProperty(ConnectionProperties.SETTINGS_REGISTRY, getSettingsRegistry());
		// These per-connection objects are recreated on every connect(); for example, breakpoints
		// tracked before a disconnect are not in the list after reconnecting.
		stackFrameDecoderTable = new MemoryMap<StackFrameDecoderTableProperties>();
		breakpoints = new ArrayList<IBreakpoint>();
		sourceLocate = new SourceLocate(this);
		stackWalker = new StackWalker(this);
		connProps = properties;

		log.debug("calling ITargetConnection.connect() on " + getTargetConnection());
		
		// A fresh table exists before the first target connect; it may be swapped for the register
		// provider's table further down.
		registerTable = new RegisterTable(this);
		// First connect of the raw target connection; a later step may connect again through the
		// adapted connection.
		getTargetConnection().connect(properties, this);

		try {
			// Failure here is ignored, but the same getArchitecture call in the next statement has
			// no catch, so its exception would leave connect() at that point.
			IArchitecture architecture = getTargetConnection().getArchitecture();
			properties.setProperty(TargetAbstractionConnectionProperties.ARCHITECTURE, architecture);
		} catch (DebugException e1) {
			// don't have an architecture (and can't create one) so just go with it
			// this will cause an exception elsewhere if the architecture is really needed
		}
		
		// Picks one of three target abstractions by architecture; see selectTargetAbstraction.
		targetAbstraction = selectTargetAbstraction(getTargetConnection().getArchitecture(), properties);
		
		// An OPERATING_SYSTEM property takes priority over the bare-metal OS abstraction, even if
		// it holds null, in which case no adaptation or second connect happens.
		if (connProps.contains(ConnectionProperties.OPERATING_SYSTEM)) {
			operatingSystemAbstraction = connProps.getProperty(ConnectionProperties.OPERATING_SYSTEM);
			
			if (operatingSystemAbstraction != null) {
				adaptTargetConnection(operatingSystemAbstraction);
				// The memory context is wrapped before the connection is made a second time
				// through the OS-adapted target connection below.
				memoryContext = operatingSystemAbstraction.getMemoryContextShim(memoryContext);
			
				// now connect using the adapted connection
				getTargetConnection().connect(properties, this);
			}
		} else {
			// Without an OS property the bare-metal OS abstraction is used, and the target is
			// connected again only if the earlier connect left it unconnected.
			operatingSystemAbstraction = targetAbstraction.getBareMetalOSAbstraction();
			adaptTargetConnection(operatingSystemAbstraction);
		
			if (!getTargetConnection().isConnected()) {
				getTargetConnection().connect(properties, this);
			}
		}
		
		log.debug("called ITargetConnection.connect()");
		
		boolean hasRegisterProvider = false;
		// Probes for a register provider: the call throws DebugException when there is none,
		// leaving hasRegisterProvider false.
		try {
			getTargetConnection().getRegisterProvider();
			hasRegisterProvider = true;
		} catch (DebugException e1) {
			
		}
		
		if (hasRegisterProvider) {
			// The register provider returns the table to use, which may be a different object from
			// the one passed in.
			registerTable = getTargetConnection().getRegisterProvider().registerRegisters(registerTable);
		}
		// Components are connected before event handling and processing are enabled, so no
		// run-control events are handled against half-connected components.
		executionStateController.connect(getTargetConnection());
		targetAbstraction.connect(properties);
		operatingSystemAbstraction.connect(connProps, this, targetAbstraction);
		memoryContext.connect(this, properties);
		runControl.enableEventHandling();
		eventManager.enableProcessing();
		
		// If getStopControl throws, or the wait itself throws, the catch forces every active
		// context to STOPPED instead of waiting for reported states.
		try {
			getTargetConnection().getStopControl();
			// The wait runs as an engine task on the event manager, so state events can still be
			// processed while it waits.
			eventManager.execute(new IEngineTask<DebugException, Void>() {
				@Override
				public Void run() throws DebugException {
					for (IExecutionContext ec : listActiveExecutionContexts()) {
						// Blocks until the context has any state other than UNKNOWN.
						executionStateController.waitForStateToChangeFrom(ec, RunControlExecutionState.UNKNOWN);
					}
					return null;
				}
			});
		} catch (DebugException e1) {
			// no stop control available, so treat every active context as stopped
			for (IExecutionContext execContext : listActiveExecutionContexts()) {
				// With no stop control the target cannot report stops, so every active context is
				// assumed halted.
				executionStateController.setExecutionState(execContext, RunControlExecutionState.STOPPED);
			}
		}
	
		// make sure that we have all of the registers
		if (getTargetAbstraction().getRegisterProvider() != null) {
			// The target abstraction adds its registers into the current table; unlike the call at
			// 386, its return value is not kept.
			getTargetAbstraction().getRegisterProvider().registerRegisters(registerTable);
		}		
		
		// the operating system abstraction may have installed event filters and observers to
		// handle OS-specific breakpoints etc. Cause the connection to re-process events received before
		// the Connection object was created.
		super.connect(properties);
		
		// wait for any eager processing of events before trying to discover execution states as they could be updated
		eventManager.execute(new IEngineTask<DebugException, Void>() {
			// Second wait because the event re-processing just triggered by super.connect may have
			// changed states again.
			@Override
			public Void run() throws DebugException {
				for (IExecutionContext execContext : listActiveExecutionContexts()) {
					executionStateController.waitForStateToChangeFrom(execContext, RunControlExecutionState.UNKNOWN);
				}
				return null;
			}
		});
		
		// Set before the ConnectEvent goes out, so observers of that event see a connected
		// connection.
		connectionStateController.setConnectionState(ConnectionState.CONNECTED);

		// find out whether any active context is already running
		boolean running = false;
		// Only an exact RUNNING state counts here, not SUSPENDED or ABOUT_TO_RUN as in isRunning.
		for (IExecutionContext context : listActiveExecutionContexts()) {
			if (executionStateController.getExecutionState(context) == RunControlExecutionState.RUNNING) {
				running = true;
				break;
			}
		}
		
		// The event carries whether any context was found running.
		eventManager.sendEvent(new ConnectEvent(this, running));
		
		if (running) {
			try {
				// Stops running contexts only when STOP_ON_CONNECT is present and true; a
				// PropertyException while reading it is ignored and the connection stays up with
				// the contexts still running.
				if (connProps.contains(ConnectionProperties.STOP_ON_CONNECT) && connProps.getProperty(ConnectionProperties.STOP_ON_CONNECT)) {
					log.info(Messages.STOP_TARGET_ON_CONNECT.format(getName()));
					
					eventManager.execute(new IEngineTask<DebugException, Void>() {
						@Override
						public Void run() throws DebugException {
							// Contexts are handled one at a time: each RUNNING context is stopped
							// and waited on until it leaves RUNNING before the next is checked.
							for (IExecutionContext execContext : listActiveExecutionContexts()) {
								if (executionStateController.getExecutionState(execContext) == RunControlExecutionState.RUNNING) {
									getRunControl().stop(execContext);
									executionStateController.waitForStateToChangeFrom(execContext, RunControlExecutionState.RUNNING);
								}
							}
							return null;
						}
					});
				}
			} catch (PropertyException e) {
			}
		}
		
		log.debug("finished Connection.connect()");
	}
	
	/**
	 * Both lists come from the execution state controller.
	 */
	@Override
	public List<IExecutionContext> listActiveExecutionContexts() throws DebugException {
		return executionStateController.listActiveExecutionContexts();
	}
	
	@Override
	public List<IExecutionContext> listAllExecutionContexts() throws DebugException {
		return executionStateController.listAllExecutionContexts();
	}
	
	public List<IExecutionContextCluster> listAllClusters() throws DebugException {
		return executionStateController.listAllClusters();
	}
	
	/**
	 * During disconnect() the event manager is shut down by that method's finally block, so it is
	 * skipped here.
	 */
	@Override
	public void destroy() {
		super.destroy();
		
		if (!disconnecting) {
			eventManager.shutdown();
		}
	}
	
	/**
	 * No-op while a disconnect is already in progress. An unconnected connection gets only
	 * cleanup, shutdown and destroy, with no events. A live one sends DisconnectingEvent, cleans
	 * up in order and always shuts down and resets state in finally.
	 */
	@Override
	public void disconnect() throws DebugException {
		if (disconnecting) {
			// don't try to disconnect more than once even if the engine manager calls twice
			return;
		}
		

		// Covers a connection that never finished connecting: components are released but no
		// DisconnectingEvent or DisconnectEvent is sent.
		if (connectionStateController.getConnectionState() == ConnectionState.DISCONNECTED) {
			disconnectComponents();
			eventManager.shutdown();
			destroyComponents();
			return; // this might happen where something goes wrong before connect() completes.
		}

		log.debug("Disconnecting");
		// Set before DisconnectingEvent goes out, so observers reacting to it already see
		// isDisconnecting() as true.
		disconnecting = true;
		eventManager.sendEvent(new DisconnectingEvent(this));
		
		boolean wasRunning = false;
		for (IExecutionContext execContext : listActiveExecutionContexts()) {
			// Uses isRunning, so a SUSPENDED or ABOUT_TO_RUN context also counts as running for
			// the DisconnectEvent.
			if (isRunning(execContext)) {
				wasRunning = true;
				break;
			}
		}
		
		DebugException disconnectException = null;
		// Falls back to the null context when there are no active contexts.
		IExecutionContext execContext = NullExecutionContext.NULL_CONTEXT;
		if (!listActiveExecutionContexts().isEmpty()) {
			execContext = listActiveExecutionContexts().get(0);
		}
		
		// Read before cleanup changes anything; a disconnect that starts while the state is
		// CONNECTING shuts down without a DisconnectEvent.
		boolean sendDisconnectEvent = connectionStateController.getConnectionState() != ConnectionState.CONNECTING;
		try {
			// Run control and components are cleaned up first; the first active context is then
			// read again, since cleanup may have changed the list, before breakpoints are
			// disabled.
			runControl.cleanup(execContext);
			disconnectComponents();
			if (!listActiveExecutionContexts().isEmpty()) {
				execContext = listActiveExecutionContexts().get(0);
			}
			disableBreakpoints(execContext);
			executionStateController.disconnect();
			super.disconnect();
		} finally {
			if (sendDisconnectEvent) {
				eventManager.shutdown(new DisconnectEvent(this, wasRunning, disconnectException));
			} else {
				eventManager.shutdown();
			}
			destroyComponents();	
			connectionStateController.setConnectionState(ConnectionState.DISCONNECTED);
			disconnecting = false;

			try {
				// The log level is reset to info on every disconnect; failure to change it is
				// ignored.
				LogFactory.changeLogLevel("info");
			} catch (FormattedException e) {
			}
		}
	}

	/**
	 * Releases the OS abstraction, then invalidates the stack and releases the target abstraction,
	 * then the memory context. All three share one try, so an exception in an earlier step skips
	 * the later ones and is swallowed.
	 */
	private void disconnectComponents() {

		try {
			if (null != operatingSystemAbstraction) {
				operatingSystemAbstraction.cleanup();
			}
			
			if (null != targetAbstraction) {
				invalidateStack();
				targetAbstraction.cleanup();
			}
			
			memoryContext.cleanup();
		} catch (DebugException e) {
			// don't care as the connection is going down anyway
		} catch (RuntimeException e) {
			// don't care as the connection is going down anyway
		}
	}
	
	/**
	 * Destroys the same three components in the same order and with the same swallowing;
	 * forgetInstance sits outside the try, so the static slot is released even when a destroy call
	 * throws.
	 */
	private void destroyComponents() {
		
		try {
			if (null != operatingSystemAbstraction) {
				operatingSystemAbstraction.destroy();
			}
			
			if (null != targetAbstraction) {
				targetAbstraction.destroy();
			}
			
			memoryContext.destroy();
		} catch (DebugException e) {
			// don't care as the connection is going down anyway
		} catch (RuntimeException e) {
			// don't care as the connection is going down anyway
		}
		
		forgetInstance(this);
	}
	
	/**
	 * Applies only when AutoRemoveBreakpointsSetting is true for the context. Enabled breakpoints
	 * are collected first, then disabled while the run control has the target stopped. Failures
	 * are logged per breakpoint and for the whole task, so disconnect carries on regardless.
	 */
	private void disableBreakpoints(final IExecutionContext execContext) {
		
		try {
			eventManager.execute(new IEngineTask<DebugException, Void>() {
				@Override
				public Void run() throws DebugException {
					final IBooleanSetting setting = getSettingsRegistry().findSetting(AutoRemoveBreakpointsSetting.KEY);
					if (setting.getValue(execContext)) {
						List<IBreakpoint> enabledBps = new ArrayList<IBreakpoint>();
						for (IBreakpoint breakpoint : getBreakpointControl().listBreakpoints()) {
							if (breakpoint.isEnabled()) {
								enabledBps.add(breakpoint);
							}
						}
						
						// With no enabled breakpoints the target is not stopped at all.
						if (enabledBps.size() > 0) {
							runControl.stopAndExecute(execContext, new ITask() {

								@Override
								public void execute() throws DebugException {
									Iterator<IBreakpoint> itr = enabledBps.iterator();
									while (itr.hasNext()) {
										IBreakpoint bp = itr.next();
										try {
											bp.disable(execContext);
										} catch (DebugException e) {
											log.debug("Error removing breakpoint on disconnection", e);
										}
										// Removes the entry from the local collected list only;
										// the connection's tracked breakpoints list is left as it
										// is.
										itr.remove();
									}
								}
							});
						}
						return null;
					}
					return null;
				}
			});
		} catch (DebugException exp) {
			log.debug("Error removing breakpoints on disconnection", exp);
		}
		
	}

	/**
	 * An ARM64 GdbServer architecture selects ObanTargetAbstraction, one equal to ARM_V8 selects
	 * ObanAndARMTargetAbstraction, and anything else selects ARMTargetAbstraction.
	 */
	private ITargetAbstraction selectTargetAbstraction(IArchitecture arch, ConnectionProperties props) throws DebugException {

		if (arch instanceof ArchitectureARM64GdbServer) {
			return new ObanTargetAbstraction(this);
		}
		else {
			if (arch.equals( ARMArchitectures.ARM_V8)) {
				// same as below but with additional OBAN features
				return new ObanAndARMTargetAbstraction(this);
			} 
			else {
				return new ARMTargetAbstraction(this);
			}
		}
	}
	
	/**
	 * Returns a breakpoint that is not added to the tracked list, so listBreakpoints omits it and
	 * auto-removal on disconnect does not disable it.
	 */
	public IBreakpoint createUntrackedBreakpoint(IExecutionContext execContext) throws DebugException, BreakpointException {
		checkConnected();
		IBreakpoint breakpoint = new BreakpointImpl(this, execContext);
		log.debug("Created breakpoint: " + breakpoint);
		return breakpoint;
	}

	@Override
	public IBreakpoint createBreakpoint(IExecutionContext execContext) throws DebugException, BreakpointException {
		checkConnected();
		IBreakpoint  breakpoint = createUntrackedBreakpoint(execContext);
		// Tracked from creation, not from enabling, so listBreakpoints includes breakpoints that
		// were never enabled.
		breakpoints.add(breakpoint);//TODO: would be nice not to add it until it was enabled.
		return breakpoint;
	}

	@Override
	public void deleteBreakpoint(IBreakpoint breakpoint, IExecutionContext execContext) throws DebugException, BreakpointException {
		log.debug("Delete breakpoint: " + breakpoint);
		checkConnected();
		internalDeleteBreakpoint(breakpoint, execContext);
	}
	
	/**
	 * Skips the connection check, unlike deleteBreakpoint; the breakpoint is disabled before
	 * removal, so if disable throws it stays tracked.
	 */
	@Override
	public void internalDeleteBreakpoint(IBreakpoint breakpoint, IExecutionContext execContext) throws DebugException, BreakpointException {
		breakpoint.disable(execContext);
		breakpoints.remove(breakpoint);
	}

	/**
	 * Returns an unmodifiable snapshot, which later creates and deletes do not change; a null
	 * tracked list gives an empty result.
	 */
	@Override
	public List<IBreakpoint> listBreakpoints() throws DebugException {
		checkConnected();
		List<IBreakpoint> list = new ArrayList<IBreakpoint>();
		if (breakpoints != null) {
			list.addAll(breakpoints);
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Reads the address from the OS abstraction's execution state or, failing that, the target
	 * abstraction's; if neither provides one, CANT_READ_PC is thrown.
	 */
	@Override
	public IAddress getExecutionAddress(IExecutionContext execContext) throws DebugException, RegisterException {
		checkConnected();
		IExecutionState executionState = getExecutionStateInstance();
		if (executionState == null) {
		   throw new RegisterException(Messages.CANT_READ_PC);
		}
		IAddress address = executionState.getExecutionAddress(execContext);
		if (log.isDebugEnabled()) {
		   log.debug("Execution address: " + address.toString());
		}
		return address;
	}

	@Override
	public IAddressSpace getExecutionAddressSpace(IExecutionContext execContext) throws DebugException, RegisterException {
		checkConnected();
		IExecutionState executionState = getExecutionStateInstance();
		if (executionState == null) {
		   throw new RegisterException(Messages.CANT_READ_PC);
		}
		IAddressSpace addressSpace = executionState.getExecutionAddressSpace(execContext);
		if (log.isDebugEnabled()) {
		   log.debug("Execution space: " + addressSpace);
		}
		return addressSpace;
	}

	/**
	 * Both setters use the same execution-state lookup as the getters and throw CANT_SET_EXEC_ADDR
	 * when it yields null.
	 */
	@Override
	public void setEntryPoint(IExecutionContext execContext, IAddress address) throws DebugException, RegisterException {
		checkConnected();
		log.debug("Set entry point address: " + address.toString());
		IExecutionState executionState = getExecutionStateInstance();
		if (executionState == null) {
			throw new RegisterException(Messages.CANT_SET_EXEC_ADDR);
		}
		executionState.setEntryPoint(execContext, address);
	}

	@Override
	public void setExecutionAddress(IExecutionContext execContext, IAddress address) throws DebugException, RegisterException {
		checkConnected();
		log.debug("Set execution address: " + address.toString());
		IExecutionState executionState = getExecutionStateInstance();
		if (executionState == null) {
			throw new RegisterException(Messages.CANT_SET_EXEC_ADDR);
		}
		executionState.setExecutionAddress(execContext, address);
	}

	/**
	 * The OS abstraction's execution state is preferred; the getters used here both call
	 * checkConnected, so this throws ConnectionException when not connected.
	 */
	private IExecutionState getExecutionStateInstance() throws DebugException {
		IExecutionState state = getOperatingSystemAbstraction().getExecutionState();
		if (state == null) { // fall back to the target abstraction's execution state
			state = getTargetAbstraction().getExecutionState();
		}
		return state;
	}

	@Override
	public ISymbolTable getSymbolTable() {
		return symbolTable;
	}
	
	@Override
	public IMacroTable getMacroTable() {
		return macroTable;
	}

	@Override
	public IOperatingSystemAbstraction getOperatingSystemAbstraction() throws DebugException {
		checkConnected();
		return operatingSystemAbstraction;
	}

	@Override
	public ITargetAbstraction getTargetAbstraction() throws DebugException {
		checkConnected();
		return targetAbstraction;
	}
	
	/**
	 * Throws ConnectionException unless the connection is in a state other than DISCONNECTED,
	 * which includes CONNECTING.
	 */
	@Override
	public void checkConnected() throws DebugException {
		if (!isConnected()) {
			throw new ConnectionException(Messages.TARGET_NOT_CONNECTED);
		}
	}
	
	@Override
	public boolean isConnected() {
		if (connectionStateController.getConnectionState() != ConnectionState.DISCONNECTED) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isDisconnecting() {
		return disconnecting;
	}
	
	@Override
	public boolean isStopped(IExecutionContext execContext) {
		RunControlExecutionState state = executionStateController.getExecutionState(execContext);
		if (state == RunControlExecutionState.STOPPED) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSuspended(IExecutionContext execContext) {
		RunControlExecutionState state = executionStateController.getExecutionState(execContext);
		if (state == RunControlExecutionState.SUSPENDED) {
			return true;
		}
		return false;
	}

	/**
	 * RUNNING, SUSPENDED and ABOUT_TO_RUN all count as running; every other state, including
	 * UNKNOWN, gives false.
	 */
	@Override
	public boolean isRunning(IExecutionContext execContext) {
		RunControlExecutionState state = executionStateController.getExecutionState(execContext);
		switch (state) {
		case RUNNING:
		case SUSPENDED:
		case ABOUT_TO_RUN:
			return true;
		default:
			return false;
		}
	}

	@Override
	public ISourceLocationTable getSourceLocationTable() {
		return sourceLocationTable;
	}
	
	@Override
	public IRunControl getRunControl() {
		return runControl;
	}
	@Override
	public IImageControl getImageControl() {
		return imageControl;
	}
	
	/**
	 * The connection implements several control interfaces itself, so these getters return this
	 * instead of a separate object.
	 */
	@Override
	public IBreakpointControl getBreakpointControl() {
		return this;
	}
	
	@Override
	public IUserBreakpointControl getUserBreakpointControl() {
		return userBreakpointControl;
	}

	@Override
	public IRegisterTable getRegisterTable() {
		return registerTable;
	}

	/**
	 * A new RegisterContext is built on each call, sharing the current register table and the one
	 * set-state controller.
	 */
	@Override
	public IRegisterContext getRegisterContext(IExecutionContext execContext) {
		return new RegisterContext(getRegisterTable(), registerSetStateController, execContext);
	}

	@Override
	public IMemoryAccess getDataMemoryAccess() {
		return dataMemoryAccess;
	}

	@Override
	public ICodeMemoryAccess getCodeMemoryAccess() {
		return codeMemoryAccess;
	}

	/**
	 * A new symbol context object is built per call and bound to the given context.
	 */
	@Override
	public ISymbolContext getSymbolContext(IExecutionContext execContext) throws FeatureNotSupportedException {
		return new ConnectionSymbolContext(this, execContext);
	}

	@Override
	public ISymbolController getSymbolController() {
		return this;
	}

	@Override
	public IExecutionState getExecutionState() {
		return this;
	}
	
	@Override
	public IMemoryContext getMemoryContext() {
		return memoryContext;
	}
	
	@Override
	public IStackContext getStackContext() {
		return this;
	}

	@Override
	public IMemoryAreaTable<StackFrameDecoderTableProperties> getStackFrameDecoderTable() {
		return stackFrameDecoderTable;
	}

	/**
	 * @return a set of properties specifying various details of the debug connection
	 */
	@Override
	public ConnectionProperties getProperties() {
		return connProps;
	}

	@Override
	public IStackWalker getStackWalker() throws DebugException  {
		checkConnected();
		return stackWalker;
	}

	public IConnection getConnection() {
		return this;
	}
	
	@Override
	public IStackFrame getTopLevelStackFrame(IExecutionContext execContext) throws DebugException {
		checkConnected();
		return stackWalker.getTopStackFrame(execContext);
	}

	@Override
	public ISourceLocationSearch getSourceLocationSearch() {
		return sourceLocationTable;
	}
	
	@Override
	public ISourceFileLocate getSourceLocate() {
		return sourceLocate;
	}

	public void invalidateStack() throws DebugException {
		stackWalker.invalidateStack();
	}

	/**
	 * A null target abstraction, as before connect(), gives FeatureNotSupportedException; the
	 * decoder getter below reuses the disassembler message.
	 */
	@Override
	public IInstructionDisassembler getDisassembler() throws DebugException {
		checkSupported(targetAbstraction, Messages.NO_SUPPORT_FOR_INSTRUCTION_DISASSEMBLER);
		return targetAbstraction.getDisassembler();
	}

	@Override
	public IInstructionDecoder getDecoder() throws FeatureNotSupportedException, DebugException {
		checkSupported(targetAbstraction, Messages.NO_SUPPORT_FOR_INSTRUCTION_DISASSEMBLER);
		return targetAbstraction.getInstructionDecoder();
	}

	@Override
	public IEventManager getEventManager() {
		return eventManager;
	}
	
	@Override
	public IEventSource getEventSource() {
		return eventManager;
	}

	@Override
	public IFunctionCall getFunctionCall() throws FeatureNotSupportedException {
		checkSupported(targetAbstraction, Messages.NO_SUPPORT_FOR_FUNCTION_CALLS);
		return targetAbstraction.getFunctionCall();
	}

	@Override
	public IFunctionReturnValue getFunctionReturnValue() throws FeatureNotSupportedException {
		checkSupported(targetAbstraction, Messages.NO_SUPPORT_FOR_FUNCTION_RETURN_VALUES);
		return targetAbstraction.getFunctionReturnValue();
	}

	/**
	 * Throws FeatureNotSupportedException when no OS abstraction is set.
	 */
	@Override
	public IRuntimeParametersControl getRuntimeParametersControl() throws FeatureNotSupportedException {
		checkSupported(operatingSystemAbstraction, Messages.NO_SUPPORT_FOR_RUNTIME_PARAMETERS);
		return operatingSystemAbstraction.getRuntimeParametersControl();
	}
	
	@Override
	public ITargetDetails getTargetDetails() {
		return this;
	}

	@Override
	public IArchitecture getArchitecture() throws DebugException {
		return getTargetConnection().getArchitecture();
	}

	@Override
	public IAddressFactory getAddressFactory() throws FeatureNotSupportedException, DebugException {
		return addressFactory;
	}
	
	public IAddressDescriber getAddressDescriber() throws DebugException {
		checkConnected();
		return addressDescriber;
	}
	
	public IFlashProgrammingInfo getFlashProgrammingInfo() throws FeatureNotSupportedException {
		checkSupported(targetAbstraction, Messages.NO_SUPPORT_FOR_FLASH_PROGRAMMING);
		return targetAbstraction.getFlashProgrammingInfo();
	}
	
	public IReset getReset() throws DebugException {
		checkConnected();
		return this;
	}
	
	/**
	 * With a null reset type the first child of the EXECUTION_RESET_OPTIONS capability is used. A
	 * missing capability or one with no children ends in NO_RESET_CAPABILITIES. Cached image
	 * regions are deleted before the target reset so that stale memory contents are not served
	 * afterwards.
	 */
	@Override
	public void reset(IExecutionContext execContext, ICapabilityKey<Boolean> resetType) throws DebugException {
		if (resetType == null) {
			// This is a specific case we should handle, most users just want to reset the target
			// so if they haven't specified a reset type, we just pick one from the list.
			// They can always specify the exact reset type to perform
			try {
				ICapabilityNode<Boolean> resetOptions = getCapabilities().getCapability(ConnectionCapabilities.EXECUTION_RESET_OPTIONS);
				for (ICapabilityNode<?> capability : resetOptions.getChildren()) {
					// Unchecked cast: the capability's children are assumed to be keyed by Boolean
					// reset options.
					resetType = (ICapabilityKey<Boolean>) capability.getKey();
					break; // we just want the first key
				}
			} catch (CapabilityNotFoundException e) {
				throw new DebugException(Messages.NO_RESET_CAPABILITIES);
			}
		}
		
		if (resetType == null) {
			throw new DebugException(Messages.NO_RESET_CAPABILITIES);
		}
		
		// delete cached memory
		getImageControl().deleteAllCachedRegions();
		getTargetConnection().getResetControl().reset(execContext, resetType);
	}
	
	@Override
	public ISignalControl getSignalControl() throws FeatureNotSupportedException {
		checkSupported(signalControl, Messages.NO_SUPPORT_FOR_SIGNALS);
		return signalControl;
	}
	
	/**
	 * Checks the target abstraction exists but returns the target connection's signal support.
	 */
	@Override
	public IVectorSupport getVectorSupport() throws DebugException {
		checkSupported(targetAbstraction, Messages.NO_SUPPORT_FOR_SIGNALS);
		return getTargetConnection().getSignalSupport();
	}
	
	@Override
	public IDynamicLibraryControl getDynamicLibraryControl() throws FeatureNotSupportedException, DebugException {
		checkSupported(operatingSystemAbstraction, Messages.NO_SUPPORT_FOR_DYNAMIC_LIBRARIES);
		return operatingSystemAbstraction.getDynamicLibraryControl();
	}
	
	public IExecutionContextControl getExecutionContextControl() throws FeatureNotSupportedException, DebugException {
		return operatingSystemAbstraction.getExecutionContextControl();
	}
	
	/**
	 * Reports DISABLED when no OS abstraction is set or when it is the semihosting bare-metal one,
	 * so only a real OS abstraction reports its own state.
	 */
	@Override
	public OSState getOSState() {
		if (operatingSystemAbstraction != null && !(operatingSystemAbstraction instanceof SemihostingBareMetalOSAbstraction)) {
			return operatingSystemAbstraction.getOSState();
		}
		return OSState.DISABLED;
	}
	
	public IOSVersion getOSVersion() throws FeatureNotSupportedException, DebugException {
		if (operatingSystemAbstraction != null) {
			return operatingSystemAbstraction.getVersion();
		}
		
		throw new FeatureNotSupportedException(Messages.NO_OS_VERSION_SUPPORT);
	}
	
	/**
	 * Both OS getters here throw FeatureNotSupportedException when there is no OS abstraction or
	 * it returns null for the control.
	 */
	public IOSLogControl getOSLogControl() throws FeatureNotSupportedException {
		if (operatingSystemAbstraction != null && operatingSystemAbstraction.getOSLogControl() != null) {
			return operatingSystemAbstraction.getOSLogControl();
		}
		
		throw new FeatureNotSupportedException(Messages.NO_OS_LOG_SUPPORT);
	}
	
	@Override
	public IOSModuleControl getOSModuleControl() throws FeatureNotSupportedException, DebugException {
		if (operatingSystemAbstraction != null && operatingSystemAbstraction.getOSModuleControl() != null) {
			return operatingSystemAbstraction.getOSModuleControl();
		}
		
		throw new FeatureNotSupportedException(Messages.NO_OS_MODULE_SUPPORT);
	}
	
	public IExecutionContextLocalStorageControl getExecutionContextLocalStorageControl() throws FeatureNotSupportedException, DebugException {
		checkSupported(operatingSystemAbstraction, Messages.NO_SUPPORT_FOR_THREAD_LOCAL_STROAGE);
		return operatingSystemAbstraction.getExecutionContextLocalStorageSupport();
	}
	
	@Override
	public IExecutionContextSupport getExecutionContextSupport() throws FeatureNotSupportedException, DebugException {
		checkConnected();
		return getTargetConnection().getExecutionContextSupport();
	}
	
	@Override
	public ISemihostingInfo getSemihostingInfo() throws FeatureNotSupportedException, DebugException {
		checkConnected();
		return operatingSystemAbstraction.getSemihostingInfo();
	}
	
	/**
	 * Turns a missing component into FeatureNotSupportedException carrying the given message.
	 */
	private void checkSupported(Object object, IMessage message) throws FeatureNotSupportedException {
		if (object == null) {
			throw new FeatureNotSupportedException(message);
		}
	}

	/**
	 * Delegates to the target abstraction with the trailing boolean flag set to true.
	 */
	@Override
	public IBreakpoint createInstructionBreakpoint(IExecutionContext execContext, IAddress address, IInstructionSet instructionSet) throws DebugException, BreakpointException {
		return getTargetAbstraction().createInstructionBreakpoint(execContext, address, instructionSet, true);
	}
	
	@Override
	public IAddress getTopOfStackAddress(IExecutionContext execContext) throws DebugException {
		return targetAbstraction.getTopOfStackAddress(execContext);
	}
	
	public IAddress getKernelTopOfStackAddress(IExecutionContext execContext) throws DebugException {
		return targetAbstraction.getKernelTopOfStackAddress(execContext);
	}
	
	@Override
	public boolean returnedToStackFrame(IStackFrame stack1, IStackFrame stack2) throws DebugException {
		return targetAbstraction.returnedToStackFrame(stack1, stack2);
	}
	
	public IMMUControl getMMUControl() throws FeatureNotSupportedException {
		return targetAbstraction.getMMUControl();
	}
	
	@Override
	public ConnectionStateController getConnectionStateController() {
		return connectionStateController;
	}

	@Override
	public IExecutionStateController getExecutionStateController() {
		return executionStateController;
	}
	
	@Override
	public RegisterSetStateController getRegisterSetStateController() {
		return registerSetStateController;
	}
	
	@Override
	public int getPointerSizeInBits(IExecutionContext execContext) {
		return targetAbstraction.getPointerSizeInBits(execContext);
	}
	
	public IRegisterCacheControl getRegisterCacheControl() throws FeatureNotSupportedException, DebugException {
		return getTargetConnection().getRegisterCacheControl();
	}
	
	@Override
	public IVirtualizationState getVirtualizationState() {
		return targetAbstraction.getVirtualizationState();
	}
	
	@Override
	public boolean isTerminated(IExecutionContext execContext) {
		if (getExecutionStateController().getExecutionState(execContext) == RunControlExecutionState.TERMINATED) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isPoweredDown(IExecutionContext execContext) {
		if (getExecutionStateController().getExecutionState(execContext) == RunControlExecutionState.POWERED_DOWN) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isHeldInReset(IExecutionContext execContext) {
		if (getExecutionStateController().getExecutionState(execContext) == RunControlExecutionState.HELD_IN_RESET) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isPaused(IExecutionContext execContext) {
		if (getExecutionStateController().getExecutionState(execContext) == RunControlExecutionState.PAUSED) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Unlike isTerminated, an UNKNOWN state defers to the OS abstraction's execution-context
	 * control; only TERMINATED is true without asking.
	 */
	@Override
	public boolean isExecutionContextTerminated(IExecutionContext execContext) throws DebugException {
		RunControlExecutionState state = executionStateController.getExecutionState(execContext);
		switch (state) {
		case UNKNOWN:
			// we will have to rely on the OS abstraction to find out if this context no longer exists
			return operatingSystemAbstraction.getExecutionContextControl().isExecutionContextTerminated(execContext);
		case TERMINATED:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Names the target abstraction does not know still produce a BaseRegisterName, so this getter
	 * never returns null itself.
	 */
	public IRegisterName getRegisterName(String name) {
		
		IRegisterName registerName = targetAbstraction.getRegisterName(name);
		
		if (registerName == null) {
			registerName = new BaseRegisterName(name);
		}
		
		return registerName;
	}
	
	public boolean isSoftwareBreakpointInstruction(IExecutionContext execContext, IAddress address) throws DebugException {
		return targetAbstraction.isSoftwareBreakpointInstruction(execContext, address);
	}
	
	public long getFunctionParameter(IExecutionContext execContext, int parameterIndex) throws DebugException, FeatureNotSupportedException {
		return targetAbstraction.getFunctionParameter(execContext, parameterIndex);
	}
	
	public IFlashProgrammer getFlashProgrammer(IFlashClient client) throws DebugException {
		return getTargetConnection().getFlashProgrammer(client);
	}

	@Override
	public IExpressionEvaluator getExpressionEvaluator() throws DebugException {
		// A new C-language evaluator is created on each call.
		return ExpressionEvaluatorFactory.createExpressionEvaluator("C");
	}
	
	/**
	 * Options are gathered from the target connection, the target abstraction and the OS
	 * abstraction, in that order, and returned as an unmodifiable list.
	 */
	public List<IBreakpointOption<?>> listBreakpointOptions() throws FeatureNotSupportedException, DebugException {
		List<IBreakpointOption<?>> options = new ArrayList<IBreakpointOption<?>>();
			
		options.addAll(getTargetConnection().getBreakpointSupport().listCommandLineOptions());
		options.addAll(targetAbstraction.getBreakpointSupport().listCommandLineOptions());
		options.addAll(operatingSystemAbstraction.getBreakpointSupport().listCommandLineOptions());
		
		return Collections.unmodifiableList(options);
	}
	
	@Override
	public ISimpleExpressionEvaluator getSimpleExpressionEvaluator() throws DebugException {
		return simpleExpressionEvaluator;
	}
	
	public IDataModelControl getDataModelControl() throws DebugException {
		// Only FeatureNotSupportedException is mapped to the shared empty data model; other
		// exceptions, including a not-connected error from getOperatingSystemAbstraction,
		// propagate.
		try {
			// check if the OS exports any data models
			return getOperatingSystemAbstraction().getDataModelControl();
		} catch (FeatureNotSupportedException e) {
			// no data model support from OS, return empty data model
			return EMPTY_DATA_MODEL;
		}
	}
}
