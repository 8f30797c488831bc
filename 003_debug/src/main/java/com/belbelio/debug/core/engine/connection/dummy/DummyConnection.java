/*
 * Provides a fake debug connection for tests. The constructor builds the helper objects around
 * this connection: memory access, breakpoint control, the register-set and execution-state
 * controllers, and the symbol and source tables. connect takes the architecture from the target
 * connection and selects a target abstraction for it. It then builds the register table from the
 * target connection's and the abstraction's register providers and attaches an operating system
 * abstraction. disconnect tears these down OS first, then the target abstraction, then the memory
 * context. It sends a disconnect event when the connection had been connected. Methods that
 * delegate to targetAbstraction need connect to have run, because that field is assigned only
 * there.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.addresses.AddressDescriber;
import com.belbelio.debug.core.engine.addresses.AddressFactory;
import com.belbelio.debug.core.engine.breakpoints.UserBreakpointControl;
import com.belbelio.debug.core.engine.connection.ConnectionBase;
import com.belbelio.debug.core.engine.connection.ConnectionStateController;
import com.belbelio.debug.core.engine.connection.ExecutionStateChangeObserver;
import com.belbelio.debug.core.engine.connection.SignalControl;
import com.belbelio.debug.core.engine.connection.runcontrol.ConnectionRunControl;
import com.belbelio.debug.core.engine.connection.runcontrol.ExecutionStateController;
import com.belbelio.debug.core.engine.connection.runcontrol.RunControlExecutionState;
import com.belbelio.debug.core.engine.expressions.SimpleExpressionEvaluator;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.memory.CodeMemoryAccess;
import com.belbelio.debug.core.engine.memory.DataMemoryAccess;
import com.belbelio.debug.core.engine.registers.RegisterContext;
import com.belbelio.debug.core.engine.registers.RegisterSetStateController;
import com.belbelio.debug.core.engine.registers.RegisterTable;
import com.belbelio.debug.core.engine.sources.SourceLocate;
import com.belbelio.debug.core.engine.sources.SourceLocationTable;
import com.belbelio.debug.core.engine.symbols.SymbolTableFactory;
import com.belbelio.debug.core.engine.symbols.macros.MacroTable;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescriber;
import com.belbelio.debug.core.interfaces.addresses.NonLazyAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IDisconnectable;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.connection.IRuntimeParametersControl;
import com.belbelio.debug.core.interfaces.connection.ITargetDetails;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.DisconnectEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.events.IEventSource;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IFunctionCall;
import com.belbelio.debug.core.interfaces.execution.IFunctionReturnValue;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expreval.ISimpleExpressionEvaluator;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDecoder;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDisassembler;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IFlashProgrammingInfo;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryContext;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterCacheControl;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.signals.ISignalControl;
import com.belbelio.debug.core.interfaces.signals.IVectorSupport;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.stack.IStackContext;
import com.belbelio.debug.core.interfaces.symbols.IMacroTable;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IOSVersion;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstractionGenerator;
import com.belbelio.debug.core.interfaces.target.abstraction.IVirtualizationState;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.capabilities.CapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;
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
import com.belbelio.debug.core.targetabstraction.arm.FlashProgrammingInfo;
import com.belbelio.debug.core.targetaccess.LoggingTargetAccessShim;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class for implementing a fake target for testing purposes
 * 
 */
@SuppressWarnings("deprecation")
public class DummyConnection extends ConnectionBase implements ITargetDetails, ISymbolController
{
	/**
	 * Read by connect. When the key is present and true, target access is wrapped in a
	 * LoggingTargetAccessShim, which is adapted in, and the target connection is connected again.
	 */
	public static final PropertyKey<Boolean> LOG_TARGET_ACCESS = new PropertyKey<Boolean>("logTargetAccess");
	
	/**
	 * Not final so that setDataMemoryAccess can replace it. Register providers added later through
	 * addMemoryMappedRegisters read through whichever access is set at that moment.
	 */
	private IMemoryAccess dataMemoryAccess;
	private final ICodeMemoryAccess codeMemoryAccess;

	/** Memory context object */
	private IMemoryContext memoryContext = null;

	/** Register table */
	private IRegisterTable registerTable;

	private final IStackContext stackContext;
	/**
	 * Replaceable through setAddressFactory. The AddressFactory built in the constructor is only
	 * the default.
	 */
	private IAddressFactory addressFactory;

	/**
	 * Only stores what getProperties returns. connect works from its own argument, so
	 * setProperties has no effect on a later connect.
	 */
	private ConnectionProperties connProps;

	/**
	 * Stays null until connect selects it. getExecutionState, getDisassembler, getSymbolContext,
	 * getRegisterName and the other delegating getters depend on it.
	 */
	private ITargetAbstraction targetAbstraction;
	/**
	 * Public and also replaceable through setBreakpointControl. The DummyBreakControl from the
	 * constructor is only the default.
	 */
	public IBreakpointControl breakControl;
	private final IUserBreakpointControl userBreakControl;
	private IImageControl imageControl;
	private final DummyEventSource events = new DummyEventSource();
	/**
	 * The event manager is constructed over the same DummyEventSource object that getEventSource
	 * returns.
	 */
	private final DummyEventManager eventManager = new DummyEventManager(events);
	private final IRuntimeParametersControl runtimeParamsControl = new DummyRuntimeParametersControl();
	private IRunControl runControl;
	private final IReset resetControl;
	private IFunctionCall functionCall;
	private final IFlashProgrammingInfo flashProgrammingInfo;
	private final SignalControl signalControl;
	/**
	 * Set only at the very end of connect, and cleared in disconnect. It makes a repeated connect
	 * return at once.
	 */
	private boolean connected = false;
	/**
	 * Holds the last value given to setRunning. disconnect copies it into the DisconnectEvent it
	 * sends.
	 */
	private boolean running = false;
	/**
	 * Can be set from the constructor's properties, re-read from connect's properties, or fall
	 * back to the target abstraction's bare-metal abstraction. While it is null, the dynamic
	 * library, local storage, module, version and log getters throw FeatureNotSupportedException.
	 */
	private IOperatingSystemAbstraction operatingSystem;
	private String name = "Dummy Connection"; //$NON-NLS-1$
	private final IAddressDescriber addressDescriber;
	/**
	 * An override from setOSModuleControl. When it is non-null, getOSModuleControl returns it
	 * instead of asking the OS abstraction.
	 */
	private IOSModuleControl osModuleControl;
	/**
	 * True only while disconnect runs. The finally block resets it even when teardown throws.
	 */
	private boolean disconnecting;
	/**
	 * Fallback returned by getExecutionContextControl when the OS abstraction is absent or
	 * supplies no control of its own.
	 */
	private final IExecutionContextControl execContextContol;
	private final ConnectionStateController connectionStateController;
	private final ExecutionStateController executionStateController;
	private final RegisterSetStateController registerSetStateController;
	/**
	 * Created in connect from the selected target abstraction. setRunning and checkNotRunning use
	 * it, so they need connect to have run first.
	 */
	private DummyExecutionState executionState;
	/**
	 * Null unless LOG_TARGET_ACCESS was true when connect ran.
	 */
	private LoggingTargetAccessShim loggingTargetAccess;
	/**
	 * Captured by the generator in registerARMTargetAbstraction. Every DummyTargetAbstraction it
	 * creates uses this byte order.
	 */
	private final ByteOrder order;
	private ISourceFileLocate sourceLocate;
	private SourceLocationTable sourceLocationTable;
	private ISymbolTable symbolTable;
	private IMacroTable macroTable;
	/**
	 * Created only when setRunControl receives a ConnectionRunControl. It is then registered for
	 * ExecutionStateChangedEvent.
	 */
	private ExecutionStateChangeObserver stateObserver;
	private ISimpleExpressionEvaluator simpleExpressionEvaluator;
	
	
	/**
	 * Create a dummy connection with BE8 byte order, and connected to a dummy
	 * target.
	 */
	public DummyConnection() throws DebugException
	{
		this(ByteOrder.BE8, new ConnectionProperties());
	}
	
	/**
	 * Wraps the supplied target connection with BE8 order and empty properties, and connects at
	 * once.
	 */
	public DummyConnection(ITargetConnection targetConnection) throws DebugException
	{
		this(ByteOrder.BE8, new ConnectionProperties(), targetConnection, true);
	}
	
	/**
	 * With connect false, the connection is left unconnected. targetAbstraction, the register
	 * table and executionState stay null until connect is called.
	 */
	public DummyConnection(boolean connect) throws DebugException
	{
		this(ByteOrder.BE8, new ConnectionProperties(), new DummyTargetConnection(), connect);
	}
	
	public DummyConnection(ConnectionProperties properties) throws DebugException
	{
		this(ByteOrder.BE8, properties);
	}
	
	/**
	 * Create a dummy connection with the requested byte order
	 * 
	 * @param order the byte order
	 */
	public DummyConnection(ByteOrder order) throws DebugException
	{
		this(order, new ConnectionProperties());
	}
	
	public DummyConnection(ByteOrder order, ConnectionProperties properties) throws DebugException
	{
		this(order, properties, new DummyTargetConnection(), true);
	}
	
	/**
	 * Every other constructor delegates here. All helpers that take this are created before the
	 * optional connect at the end, so connect runs with every final field already assigned.
	 */
	public DummyConnection(ByteOrder order, ConnectionProperties properties, ITargetConnection target, boolean connect) throws DebugException
	{
		super(target);
		// Assigned right after super, before connect. The target abstraction generator reads it
		// when connect selects an abstraction.
		this.order = order;
		
		// Initialise fields
		addressFactory = new AddressFactory(this);
		
		// Initialize the operating system abstraction.
		if (properties.contains(ConnectionProperties.OPERATING_SYSTEM))
		{
			// Read here as well as in connect. This lets connect adapt the target connection to
			// the OS abstraction before the register table is built.
			operatingSystem = properties.getProperty(ConnectionProperties.OPERATING_SYSTEM);
		}
		execContextContol = new DummyExecutionContextControl(this);
		dataMemoryAccess = new com.belbelio.debug.core.engine.memory.DataMemoryAccess(this);
		codeMemoryAccess = new com.belbelio.debug.core.engine.memory.CodeMemoryAccess(this);
		memoryContext = new DummyMemoryContext();
		stackContext = new DummyStackContext(this);
		flashProgrammingInfo = new FlashProgrammingInfo();
		breakControl = new DummyBreakControl(this);
		userBreakControl = new UserBreakpointControl(this);
		imageControl = new DummyImageControl(this);
		resetControl = new DummyReset(this);
		signalControl = new SignalControl(this);
		connProps = properties;
		connectionStateController = new ConnectionStateController(this);
		executionStateController = new ExecutionStateController(this);
		registerSetStateController = new RegisterSetStateController();
		simpleExpressionEvaluator = new SimpleExpressionEvaluator(this);
		
		addressDescriber = new com.belbelio.debug.core.engine.addresses.AddressDescriber(this);
		
		// Symbol information
		sourceLocate = new SourceLocate(this);
		sourceLocationTable = new SourceLocationTable();
		symbolTable = SymbolTableFactory.getSymbolTable(true);
		macroTable = new MacroTable();
		
		// Runs last, so a failing connect surfaces from the constructor after every helper exists.
		if (connect) connect(properties);
	}
	
	/**
	 * Look up a target abstraction for the given architecture
	 * 
	 * @param arch the architecture
	 * @return The target abstraction
	 * @throws DebugException if no target abstraction is registered for the architecture
	 */
	protected ITargetAbstraction selectTargetAbstraction(IArchitecture arch) throws DebugException
	{
		// Generators come from registerTargetAbstraction. registerARMTargetAbstraction below
		// registers one shared generator for each standard ARM architecture. An architecture
		// without an entry gets a DebugException naming it.
		ITargetAbstractionGenerator generator = targetAbstractionGeneratorMap.get(arch);
		if (generator == null) throw new DebugException(Messages.UNSUPPORTED_ARCHITECTURE.format(arch.getName()));
		return generator.getTargetAbstraction(this);
	}
	
	/**
	 * Try and add a set of standard ARM registers.
	 * @throws RegisterException if a register already exists
	 */
	public void addStandardRegisters() throws RegisterException, DebugException
	{
		addCoreARMRegisters(this);
	}
	
	/**
	 * Add a set of memory mapped registers.
	 * 
	 * @param baseAddress The base address of the register range
	 * @throws RegisterException if any register already exists
	 * @throws DebugException see {@link RegisterException}
	 */
	public void addMemoryMappedRegisters(IAddress baseAddress) throws RegisterException, DebugException
	{
		// Adds a provider named MemMap over this connection's current data memory access. The
		// register table must exist, so connect must already have run.
		addMemoryMappedRegisters(this, baseAddress);
	}
	
	/**
	 * Add a set of 128 bit registers.
	 * 
	 * @throws RegisterException if any register already exists
	 * @throws DebugException see {@link RegisterException}
	 */
	public void add128BitRegisters() throws RegisterException, DebugException
	{
		// Same precondition as the memory-mapped form: the register table is created only by
		// connect.
		add128BitRegisters(this);
	}
		
	/**
	 * Connects in a fixed order, and later steps depend on earlier ones. The order is: target
	 * connection, target abstraction, optional adapter, register table, abstraction connect,
	 * memory context, OS abstraction.
	 */
	@Override
	public void connect (ConnectionProperties properties) throws DebugException, ConnectionException {
		// A second call does nothing, so the register table is not rebuilt and providers are not
		// registered twice.
		if (connected) return;
		
		// A target connection that is already connected, for example one passed to the constructor
		// after connecting, is not connected again here. ALLOW_LOAD is set only when this call
		// connected it.
		if (!getTargetConnection().isConnected()) {
			getTargetConnection().connect(properties, this);
			setCapability(ConnectionCapabilities.ALLOW_LOAD, true);
		}
		
		// The architecture comes from the target connection.
		targetAbstraction = selectTargetAbstraction(getTargetConnection().getArchitecture());
		
		// Needs the target abstraction, so it can only be created after selection.
		executionState = new DummyExecutionState(this, targetAbstraction);
		
		// contains is checked first, so an absent key counts as false without reading its value.
		if (properties.contains(LOG_TARGET_ACCESS) && properties.getProperty(LOG_TARGET_ACCESS)) {
			loggingTargetAccess = new LoggingTargetAccessShim(getTargetConnection());
			// Need to set the adapter before we can use it to talk to the
			// target
			adaptTargetConnection(loggingTargetAccess);

			// A second connect through the adapted connection follows, even though the target
			// connection was already connected above.
			getTargetConnection().connect(properties, this);
		} else if (operatingSystem != null) {
			// Reached only when logging is off. With both logging and an OS abstraction present,
			// only the logging shim is adapted.
			adaptTargetConnection(operatingSystem);

			getTargetConnection().connect(properties, this);
		}
		
		// A fresh table is built each connect. The execution state controller is connected before
		// any provider is registered.
		registerTable = new RegisterTable(this);
		executionStateController.connect(getTargetConnection());
		
		// Add the target connection's register provider, keeping the table it returns (an OS
		// adapter returns its own wrapper), as Connection does
		registerTable = getTargetConnection().getRegisterProvider().registerRegisters(getRegisterTable());
		
		// The target abstraction's provider is optional. When it is null, the table returned by
		// the target connection's provider is kept.
		final IRegisterProvider taRegProvider = targetAbstraction.getRegisterProvider();
		if (taRegProvider != null) {
			registerTable = taRegProvider.registerRegisters(getRegisterTable());
		}
		
		// The abstraction is connected only after the register table is in place, and the memory
		// context after that. The memory context receives no execution context argument.
		targetAbstraction.connect(properties);
		memoryContext.connect(this, null);
		
		// Re-read so that properties given to connect count. For example, DummyConnection(false)
		// sees empty properties in the constructor and skips the adapter branch above. A later
		// connect with OPERATING_SYSTEM then picks the OS up here.
		if (properties.contains(ConnectionProperties.OPERATING_SYSTEM)) {
			operatingSystem = properties.getProperty(ConnectionProperties.OPERATING_SYSTEM);

		}
		
		// A missing OS falls back to the bare-metal abstraction. If that is also null, no OS
		// connect happens and OS getters keep throwing.
		if (operatingSystem == null)
			operatingSystem = targetAbstraction.getBareMetalOSAbstraction();
		
		// Connect the operating system abstraction.
		if (operatingSystem != null)
		operatingSystem.connect(properties, this, targetAbstraction);
		
		// Set only when every step succeeded. If a step throws, connected stays false and a later
		// connect starts over; the isConnected check above skips reconnecting the target
		// connection.
		connected = true;
	}
	
	/**
	 * Tears down the layers in turn: OS abstraction, target abstraction, memory context, then the
	 * base connection. It also works on a connection that never connected: the null checks skip
	 * the missing abstractions and no event is sent.
	 */
	@Override
	public void disconnect () throws DebugException, ConnectionException {
		
		// Captured before the try, because connected is cleared inside it. The finally block still
		// needs to know whether to send the event.
		final boolean wasConnected = connected;
		// Disconnect the OS abstraction before the target abstraction.
		try {
			// isDisconnecting reports true from here until the finally block.
			disconnecting = true;
			
			if (operatingSystem != null)
			{
				disconnect(operatingSystem);
			}
			
			if (targetAbstraction != null)
			{
				disconnect(targetAbstraction);
			}
			// Always disconnected, unlike the two abstractions, because the constructor always
			// creates it.
			disconnect(memoryContext);
			
			// Cleared before super.disconnect, so code reached from the base teardown already sees
			// the connection as disconnected.
			connected = false;
			
			super.disconnect();
		} finally {
			// As on a real connection, a connected target sends its disconnect event, even when
			// teardown throws; it is dispatched at once, since no task follows to dispatch it. It
			// carries the running flag last given to setRunning.
			if (wasConnected) {
				// Dispatched with sendEventAndWait rather than queued. The running value here is
				// the one from the last setRunning call, false if it was never called.
				events.sendEventAndWait(new DisconnectEvent(this, running));
			}
			disconnecting = false;
		}
	}
	
	/**
	 * cleanup runs before destroy for each part that disconnect releases.
	 */
	private void disconnect(IDisconnectable disconnectable) throws DebugException {
		disconnectable.cleanup();
		disconnectable.destroy();
	}
	
	/** 
	 * For dummy testing only
	 */
	public void processEvents() throws DebugException
	{
		// Lets tests dispatch queued events by hand, outside execute and updateExecContextState,
		// which join the manager themselves.
		eventManager.processEvents();
	}

	/**
	 * The dummy has no event thread: the events that a task queued are dispatched when it
	 * returns, as the engine's event thread dispatches them after its task.
	 */
	@Override
	public <E extends DebugException, T> T execute(IEngineTask<E, T> runner) throws DebugException, E {
		// If the task throws, the join below is not reached.
		T result = super.execute(runner);
		getEventManager().join();
		return result;
	}
	
	public void setName(String newName)
	{
		name = newName;
	}
	
	@Override
	public String getName () throws DebugException, ConnectionException  {
		return name;
	}
	
	@Override
	public IEventSource getEventSource () {
		return events;
	}
	
	@Override
	public IImageControl getImageControl () throws FeatureNotSupportedException {
		return imageControl;
	}
	
	public void setImageControl(IImageControl imageControl)
	{
		this.imageControl = imageControl;
	}
	
	@Override
	public IMemoryAccess getDataMemoryAccess() {
		return dataMemoryAccess;
	}

	@Override
	public ICodeMemoryAccess getCodeMemoryAccess() {
		return codeMemoryAccess;
	}

	@Override
	public IRegisterTable getRegisterTable() throws FeatureNotSupportedException {
		return registerTable;
	}

	@Override
	public IRegisterContext getRegisterContext(IExecutionContext execContext) throws FeatureNotSupportedException {
		// A new context is built on each call. Every one shares the register table and
		// registerSetStateController, so keys stored by configureContextRegisterSets apply to all
		// of them.
		return new RegisterContext (getRegisterTable(), registerSetStateController, execContext);
	}

	@Override
	public ISymbolContext getSymbolContext (IExecutionContext execContext) throws FeatureNotSupportedException {
		// The pointer size comes from the target abstraction for that context, so this needs
		// connect to have run.
		return new DummySymbolContext (this, execContext, targetAbstraction.getPointerSizeInBits(execContext));
	}

	@Override
	public ISymbolController getSymbolController () throws FeatureNotSupportedException {
		// This connection serves as its own symbol controller, through the symbol, macro and
		// source tables built in the constructor.
		return this;
	}

	@Override
	public IExecutionState getExecutionState () throws FeatureNotSupportedException {
		// Answers from the target abstraction's execution state, not from the executionState
		// field, which only setRunning and checkNotRunning use.
		return targetAbstraction.getExecutionState();
	}

	@Override
	public IMemoryContext getMemoryContext() {
		return memoryContext;
	}

	@Override
	public IStackContext getStackContext () {
		return stackContext;
	}

	@Override
	public IAddressFactory getAddressFactory () {
		return addressFactory;
	}

	public void setProperties(ConnectionProperties connProps)
	{
		this.connProps = connProps;
	}
	
	@Override
	public ConnectionProperties getProperties() {
		return this.connProps;
	}
	
	/**
	 * Convenience method for setting the specified capability.
	 * @param <T> the capability's generic data type
	 * @param key the capability key
	 * @param value the new capability value
	 * @throws DebugException if the underlying capabilities data structure has not been defined correctly.
	 */
	public <T> void setCapability(ICapabilityKey<T> key, T value) throws DebugException {
		// Assumes the target connection's tree is a CapabilitiesTree; any other type fails the
		// cast. The leaf is added on that tree, so getCapabilities returns it afterwards.
		CapabilitiesTree capTree = (CapabilitiesTree)getTargetConnection().getCapabilities();
		capTree.getModifiableRoot().addLeaf(key, key.getId(), null, false, value);
	}
	
	@Override
	public ICapabilitiesTree getCapabilities() throws DebugException, ConnectionException {
		return getTargetConnection().getCapabilities();
	}
	
	@Override
	public IInstructionDisassembler getDisassembler() throws DebugException {
		return targetAbstraction.getDisassembler();
	}
	
	@Override
	public IInstructionDecoder getDecoder() throws DebugException {
		return targetAbstraction.getInstructionDecoder();
	}

	@Override
	public IEventManager getEventManager() throws FeatureNotSupportedException {
		return eventManager;
	}

	@Override
	public IBreakpointControl getBreakpointControl() {
		return breakControl;
	}
	
	public void setBreakpointControl(IBreakpointControl bpControl) {
		this.breakControl = bpControl;
	}

	@Override
	public IRuntimeParametersControl getRuntimeParametersControl() {
		return runtimeParamsControl;
	}
	
	@Override
	public ITargetDetails getTargetDetails() {
		return this;
	}

	@Override
	public IArchitecture getArchitecture() throws DebugException {
		return getTargetConnection().getArchitecture();
	}
	
	public void setDataMemoryAccess (IMemoryAccess ma)
	{
		this.dataMemoryAccess = ma;
	}
	
	/**
	 * Any run control is stored, but only a ConnectionRunControl is wired for events. It gets an
	 * observer on the execution state controller, and its event handling is enabled. Each such
	 * call adds a new observer.
	 */
	public void setRunControl (IRunControl runControl) throws FeatureNotSupportedException, DebugException {
		this.runControl = runControl;
		if (this.runControl instanceof ConnectionRunControl)
		{
			stateObserver = new ExecutionStateChangeObserver(executionStateController, (ConnectionRunControl) this.runControl);
			this.getEventManager().addEventObserver(ExecutionStateChangedEvent.class, stateObserver);
			((ConnectionRunControl) runControl).enableEventHandling();
		}
	}
	
	@Override
	public IRunControl getRunControl() throws FeatureNotSupportedException {
		// Nothing is set by default, so tests must call setRunControl before anything asks for run
		// control.
		if (runControl == null) {
			throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_RUN_CONTROL);
		}
		return runControl;
	}
	
	public IFunctionCall getFunctionCall() {
		return functionCall;
	}
	
	public void setFunctionCall (IFunctionCall functionCall) {
		this.functionCall = functionCall;
	}
	
	public IUserBreakpointControl getUserBreakpointControl () {
		return userBreakControl;
	}
	
	public IFlashProgrammingInfo getFlashProgrammingInfo () {
		return flashProgrammingInfo;
	}
	
	public IReset getReset () throws DebugException {
		return resetControl;
	}

	/**
	 * Never throws, so every call works on an unconnected dummy and fails only where a null field
	 * is used.
	 */
	@Override
	public void checkConnected () throws DebugException {
		// Do nothing
	}

	@Override
	public ITargetAbstraction getTargetAbstraction () throws DebugException {
		return targetAbstraction;
	}

	@Override
	public IOperatingSystemAbstraction getOperatingSystemAbstraction () throws DebugException {
		return operatingSystem;
	}

	@Override
	public ISignalControl getSignalControl() throws FeatureNotSupportedException {
		if (signalControl == null) throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_SIGNALS);
		return signalControl;
	}
	@Override
	public IVectorSupport getVectorSupport() throws DebugException {
		// The vector support comes straight from the target connection.
		if (getTargetConnection() == null) throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_SIGNALS);
		return getTargetConnection().getSignalSupport();
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public boolean isDisconnecting() {
		return disconnecting;
	}
	
	@Override
	public IDynamicLibraryControl getDynamicLibraryControl() throws FeatureNotSupportedException, DebugException
	{
		if (operatingSystem == null)
			throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_DYNAMIC_LIBRARIES);
		
		return operatingSystem.getDynamicLibraryControl();
	}
	
	public IExecutionContextControl getExecutionContextControl() throws FeatureNotSupportedException, DebugException
	{
		// The OS abstraction's control wins when it has one. Otherwise the
		// DummyExecutionContextControl from the constructor is returned.
		if (operatingSystem != null && operatingSystem.getExecutionContextControl() != null) 
			return operatingSystem.getExecutionContextControl();
		
		return execContextContol;
	}

	public IExecutionContextLocalStorageControl getExecutionContextLocalStorageControl()
			throws FeatureNotSupportedException, DebugException
	{
		if (operatingSystem == null)
			throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_THREAD_LOCAL_STROAGE);
		
		return operatingSystem.getExecutionContextLocalStorageSupport();
	}

	@Override
	public ISourceLocationSearch getSourceLocationSearch() throws DebugException {
		ISourceLocationSearch result = sourceLocationTable;
		return result;
	}
	
	public void setRunning(boolean running) throws DebugException
	{
		// executionState exists only after connect. The flag is set before the per-context states
		// change.
		executionState.setThrowRunningException(running);
		RunControlExecutionState state = running ? RunControlExecutionState.RUNNING : RunControlExecutionState.STOPPED;
		// Only contexts that are active now are updated. Contexts added afterwards keep whatever
		// state the controller gives them.
		for (IExecutionContext ec: listActiveExecutionContexts())
		{
			executionStateController.setExecutionState(ec, state);
		}
		this.running  = running;
	}
	
	public void checkNotRunning() throws ExecutionException{		
		executionState.checkNotRunning();
	}
	
	@Override
	public void destroy() {		
		// A DebugException from disconnect is swallowed, so destroy never reports a teardown
		// failure.
		try {
			disconnect();
		} catch (DebugException e) {
		}
	}

	@Override
	public IExecutionContextSupport getExecutionContextSupport()
			throws FeatureNotSupportedException, DebugException
		{
		return getTargetConnection().getExecutionContextSupport();
	}

	public IAddressDescriber getAddressDescriber() throws DebugException {
		return addressDescriber;
	}
	
	public void setAddressFactory(IAddressFactory factory) {
		this.addressFactory = factory;
	}
	
	@Override
	public boolean isStopped(IExecutionContext execContext) {
		// Each is* query compares the controller's state for the context with one
		// RunControlExecutionState. A context in any other state answers false.
		if (executionStateController.getExecutionState(execContext) == RunControlExecutionState.STOPPED){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isRunning(IExecutionContext execContext) {
		if (executionStateController.getExecutionState(execContext) == RunControlExecutionState.RUNNING){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isTerminated(IExecutionContext execContext) {
		// getExecutionStateController returns the same executionStateController field, so these
		// queries agree with isStopped and isRunning.
		if (getExecutionStateController().getExecutionState(execContext) == RunControlExecutionState.TERMINATED){
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isPoweredDown(IExecutionContext execContext) {
		if (getExecutionStateController().getExecutionState(execContext) == RunControlExecutionState.POWERED_DOWN){
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isHeldInReset(IExecutionContext execContext) {
		if (getExecutionStateController().getExecutionState(execContext) == RunControlExecutionState.HELD_IN_RESET){
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isPaused(IExecutionContext execContext) {
		if (getExecutionStateController().getExecutionState(execContext) == RunControlExecutionState.PAUSED){
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isSuspended(IExecutionContext execContext) {
		if (executionStateController.getExecutionState(execContext) == RunControlExecutionState.SUSPENDED){
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Placeholder for adding the standard set of ARM registers; currently adds nothing.
	 * @param connection the connection to add the registers to.
	 */
	public static void addCoreARMRegisters(IConnection connection) throws DebugException
	{
	}
	
	/**
	 * Add a set of memory mapped registers
	 * @param connection The connection to add the registers to
	 * @param baseAddress the base address of the register set
	 * @throws RegisterException if any register already exists
	 * @throws FeatureNotSupportedException see {@link RegisterException}
	 * @throws DebugException see {@link RegisterException}
	 */
	public static void addMemoryMappedRegisters(IConnection connection, IAddress baseAddress) throws RegisterException, FeatureNotSupportedException, DebugException
	{
		connection.getRegisterTable().registerRegisterProvider(new DummyMemoryMappedRegisterProvider(connection.getDataMemoryAccess(), "MemMap",baseAddress));
	}
	
	/**
	 * Add a 128 bit register provider
	 * @param connection The connection to add the provider to
	 * @throws RegisterException if any register already exists
	 * @throws FeatureNotSupportedException see {@link RegisterException}
	 * @throws DebugException see {@link RegisterException}
	 */
	public static void add128BitRegisters(IConnection connection) throws RegisterException, FeatureNotSupportedException, DebugException
	{
		connection.getRegisterTable().registerRegisterProvider(new DummyRegisterProvider128(connection));
	}
	
	@Override
	public OSState getOSState() {
		// Without an OS abstraction, the OS state is reported as DISABLED.
		if (operatingSystem != null)
			return operatingSystem.getOSState();
		return OSState.DISABLED;
	}
	
	@Override
	public IOSModuleControl getOSModuleControl() throws FeatureNotSupportedException, DebugException
	{
		// Without an override, the OS abstraction must exist and supply a module control.
		// Otherwise FeatureNotSupportedException names IOSModuleControl and this class.
		if (this.osModuleControl == null) {
			if ((operatingSystem == null) ||(operatingSystem.getOSModuleControl() == null))
				throw new FeatureNotSupportedException(IOSModuleControl.class, this.getClass());
			return operatingSystem.getOSModuleControl();
	    }
	    // We have had a version set for this instance so we will use that
		return osModuleControl;
	}
	/**
	 * Set the OS Module Control for the test connection
	 * @param osModuleControl the OS module control to return from {@link #getOSModuleControl()}
	 */
	public void setOSModuleControl(IOSModuleControl osModuleControl) {
		this.osModuleControl = osModuleControl;
	}

	public IOSVersion getOSVersion() throws FeatureNotSupportedException, DebugException {
		if (operatingSystem == null)
			throw new FeatureNotSupportedException(IOSVersion.class, this.getClass());
		return operatingSystem.getVersion();
	}

	public IOSLogControl getOSLogControl() throws FeatureNotSupportedException {
		if ((operatingSystem == null) || (operatingSystem.getOSLogControl() == null))
			throw new FeatureNotSupportedException(IOSLogControl.class, this.getClass());
		return operatingSystem.getOSLogControl();
	}

	public IMMUControl getMMUControl()
			throws FeatureNotSupportedException {
		// MMU control is never available on this connection.
		throw new FeatureNotSupportedException(IMMUControl.class, this.getClass());
	}

	@Override
	public ConnectionStateController getConnectionStateController() {
		return connectionStateController;
	}

	@Override
	public ExecutionStateController getExecutionStateController() {
		return executionStateController;
	}

	@Override
	public RegisterSetStateController getRegisterSetStateController() {
		return registerSetStateController;
	}

	@Override
	public List<IExecutionContext> listActiveExecutionContexts()
			throws DebugException {
		return executionStateController.listActiveExecutionContexts();
	}

	@Override
	public List<IExecutionContext> listAllExecutionContexts() throws DebugException {
		return executionStateController.listAllExecutionContexts();
	}

	public List<IExecutionContextCluster> listAllClusters()
			throws DebugException {
		return executionStateController.listAllClusters();
	}

	public void updateExecContextState() throws DebugException
	{
		// Builds one stopped status per active context, with that context's current execution
		// address and register set keys. With two active contexts, one event is sent carrying two
		// statuses.
		List<IExecutionStatus> execStatuses = new ArrayList<IExecutionStatus>();
		for (IExecutionContext execContext:listActiveExecutionContexts())
		{
			IAddress stopAddr  = getExecutionState().getExecutionAddress(execContext);
			execStatuses.add(ExecutionStatusFactory.createStoppedStatus(this, execContext, new NonLazyAddress(stopAddr), getRegisterContext(execContext).getRegisterSetKeys()));
		}
		// The event is sent once for all contexts, and the join makes sure observers have handled
		// it before the method returns.
		this.getEventSource().sendEvent(new ExecutionStateChangedEvent(this, execStatuses, true, false));
		this.getEventManager().join();
	}
	
	/**
	 * Helper function to add execution contexts
	 * @param execContext the execution context to add
	 * @throws FeatureNotSupportedException
	 * @throws DebugException
	 */
	public void addExecutionContext(IExecutionContext execContext) throws FeatureNotSupportedException, DebugException
	{
		((DummyExecutionContextSupport) getTargetConnection().getExecutionContextSupport()).addExecutionContext(execContext);
		executionStateController.addExecutionContext(execContext);
		configureContextRegisterSets(execContext);
	}

	/**
	 * Helper function to remove an execution context
	 * @param execContext the execution context to remove
	 * @throws DebugException
	 * @throws FeatureNotSupportedException
	 */
	public void removeExecutionContext(IExecutionContext execContext) throws FeatureNotSupportedException, DebugException
	{
		((DummyExecutionContextSupport) getTargetConnection().getExecutionContextSupport()).removeExecutionContext(execContext);
		// Removes the context from the support and the controller. Its register set keys in
		// registerSetStateController are left as they were.
		this.executionStateController.removeExecutionContext(execContext);
	}
	
	/**
	 * @return the logging target access shim, or null if target access is not logged
	 */
	public LoggingTargetAccessShim getLoggingTargetAccess() {
		return loggingTargetAccess;
	}

	public IRegisterCacheControl getRegisterCacheControl() throws FeatureNotSupportedException, DebugException
	{
		return getTargetConnection().getRegisterCacheControl();
	}
	
	@Override
	protected void registerARMTargetAbstraction() {
		// The anonymous generator reads order each time it is called. Abstractions built during
		// connect therefore use the byte order the constructor stored.
		ITargetAbstractionGenerator generator = new ITargetAbstractionGenerator() {
			public ITargetAbstraction getTargetAbstraction (IConnection connection) throws DebugException {
				return new DummyTargetAbstraction (connection, order);
			}
		};
		
		// The same generator instance is registered for every standard ARM architecture.
		for (final IArchitecture arch : ARMArchitectures.standardArchitectures)
			registerTargetAbstraction(arch, generator);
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
	public ISourceLocationTable getSourceLocationTable() throws DebugException {
		return sourceLocationTable;
	}

	@Override
	public ISourceFileLocate getSourceLocate()
			throws FeatureNotSupportedException, DebugException {
		return sourceLocate;
	}

	/**
	 * @return the connection object for Dummy connections.
	 */
	public IConnection getConnection() {
		return this;
	}
	
	@Override
	public int getPointerSizeInBits (final IExecutionContext execContext) throws FeatureNotSupportedException {
		return targetAbstraction.getPointerSizeInBits(execContext);
	}

	@Override
	public IVirtualizationState getVirtualizationState() {
		return targetAbstraction.getVirtualizationState();
	}

	@Override
	public boolean isExecutionContextTerminated(
			final IExecutionContext execContext) throws DebugException {
		return operatingSystem.getExecutionContextControl().isExecutionContextTerminated(execContext);
	}

	/**
	 * Configure the context register set keys.
	 * 
	 * The first context gets the keys of every register set in the register
	 * table; later contexts reuse the keys of the first context.
	 */
	protected void configureContextRegisterSets(final IExecutionContext context) throws DebugException {
		
		// With at most one context, including the one just added, the keys are collected from
		// every register set in the table. Later contexts copy the first context's keys.
		List<RegisterSetKey> keys = null;
		List<IExecutionContext> contexts = getExecutionContextSupport().listAllExecutionContexts();
		// The first context
		if (contexts.size() <= 1) {
			keys = new ArrayList<RegisterSetKey>();
			// registerTable is set only by connect, so contexts can be added only to a connected
			// dummy.
			for (IRegisterSet set : registerTable.listRegisterSets())
				keys.add(set.getKey());
				
		} else {
			keys = registerSetStateController.getContextRegisterSetKeys(contexts.get(0));
		}
		registerSetStateController.setContextRegisterSetKeys(context, keys);
	}

	public IRegisterName getRegisterName(String name) {
		// Names the target abstraction does not know still get a BaseRegisterName, so this never
		// returns null.
		IRegisterName registerName = targetAbstraction.getRegisterName(name);
		if (registerName == null)
			registerName = new BaseRegisterName(name);
		
		return registerName;
	}


	public boolean isSoftwareBreakpointInstruction(
			final IExecutionContext execContext, final IAddress address) throws DebugException {
		return this.targetAbstraction.isSoftwareBreakpointInstruction(execContext, address);
	}
	
	public long getFunctionParameter(IExecutionContext execContext, final int parameterIndex) throws DebugException, FeatureNotSupportedException {
		return this.targetAbstraction.getFunctionParameter(execContext, parameterIndex);
	}

	@Override
	public IFunctionReturnValue getFunctionReturnValue() throws FeatureNotSupportedException {
		return targetAbstraction.getFunctionReturnValue();
	}

	public IFlashProgrammer getFlashProgrammer(final IFlashClient client)
			throws DebugException {
		// Flash programming is never supported here, whatever client is given.
		throw new FeatureNotSupportedException(IFlashProgrammer.class, this.getClass());
	}

	/**
	 * Default to C expressions.
	 */
	@Override
	public IExpressionEvaluator getExpressionEvaluator()
			throws DebugException {
		// The C evaluator is requested from the factory on every call. The simple evaluator, by
		// contrast, is the single instance built in the constructor.
		return ExpressionEvaluatorFactory.createExpressionEvaluator("C");
	}

	@Override
	public ISimpleExpressionEvaluator getSimpleExpressionEvaluator()
			throws DebugException {
		return simpleExpressionEvaluator;
	}

	public IDataModelControl getDataModelControl() throws FeatureNotSupportedException, DebugException
	{
		return getOperatingSystemAbstraction().getDataModelControl();
	}

}
