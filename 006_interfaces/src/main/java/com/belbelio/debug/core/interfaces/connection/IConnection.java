package com.belbelio.debug.core.interfaces.connection;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescriber;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.events.IEventSource;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.execution.IFunctionCall;
import com.belbelio.debug.core.interfaces.execution.IFunctionReturnValue;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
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
import com.belbelio.debug.core.interfaces.registers.IRegisterCacheControl;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingInfo;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.signals.ISignalControl;
import com.belbelio.debug.core.interfaces.signals.IVectorSupport;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.stack.IStackContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IOSVersion;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstractionGenerator;
import com.belbelio.debug.core.interfaces.target.abstraction.IVirtualizationState;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextLocalStorageControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSLogControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModuleControl;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The interface to a Debugger Connection. This is an abstraction over the multiple connection types. The connection
 * exposes functionality for controlling the execution of a target application, reading/writing memory, setting
 * breakpoints and controlling the connection of this connection and the debugger engine.
 */
@DefaultAnnotation(NonNull.class)
public interface IConnection {

	/**
	 * Returns the properties describing connection.
	 * @return the properties describing connection.
	 * @throws DebugException if something went wrong
	 * 
	 * @see ConnectionProperties
	 */
	ConnectionProperties getProperties() throws DebugException, ConnectionException;

	/**
	 * Returns the unique configuration key
	 * 
	 * @return the unique key for this launch configuration
	 * @throws DebugException if something went wrong
	 */
	String getConfigurationKey() throws DebugException, ConnectionException;

	/**
	 * Asks connection to connect to current target via settings specified in the properties
	 * <p>
	 * This method will block until the connection attempt has finished, either successfully or unsuccessfully.
	 * 
	 * @param properties connection settings to use
	 * @throws DebugException if something went wrong
	 * @throws ConnectionException if the connection failed
	 */
	void connect(ConnectionProperties properties) throws DebugException, ConnectionException;

	/**
	 * Requests that a connected connection disconnect from the debug target.
	 * <p>
	 * This method will block until the connection has been broken from the target. Once disconnected this connection
	 * should be destroyed or discarded.
	 * 
	 * @throws DebugException if something went wrong
	 * @throws ConnectionException if the connection failed
	 */
	void disconnect() throws DebugException, ConnectionException;

	/**
	 * Requests that a disconnected connection release all resources.
	 */
	void destroy();

	/**
	 * Returns the name of this connection. This may be what was set as {@link ConnectionProperties#NAME} when the
	 * connection was created, or it may be obtained from the remote end. The exact source of this is implementation
	 * dependent.
	 * 
	 * @return the name of this connection
	 * @throws DebugException if something went wrong
	 */
	String getName() throws DebugException, ConnectionException;

	/**
	 * Execute a task.
	 * 
	 * @param <T>
	 * @param <E>
	 * @param task
	 * @return task's return value
	 * @throws E exception from task
	 * @throws DebugException if something went wrong
	 */
	<E extends DebugException, T> T execute(IEngineTask<E, T> task) throws DebugException, E;

	/**
	 * Retrieve the root of the capability tree.
	 * 
	 * @return root capability instance
	 */
	ICapabilitiesTree getCapabilities() throws DebugException, ConnectionException;

	/**
	 * Obtain the run control. This allows the target to be started and stopped, and controls the progress of the
	 * target.
	 * 
	 * @return the run control for this connection
	 * @throws DebugException if something went wrong
	 */
	IRunControl getRunControl() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtain the image control. This allows the locating and loading symbolic debug symbols, the applications symbolic
	 * debug information and optionally its code objects into target memory space.
	 * 
	 * @return the image control for this connection
	 * @throws DebugException if something went wrong
	 */
	IImageControl getImageControl() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtain the breakpoint control. This allows the creation, deletion and modification of break and watchpoints.
	 * 
	 * @return the breakpoint control for this connection
	 * @throws DebugException if something went wrong
	 */
	IBreakpointControl getBreakpointControl() throws FeatureNotSupportedException, DebugException;

	/**
	 * Return the user breakpoint control.
	 * <p>
	 * These are breakpoints that are user configurable.
	 * 
	 * @return control for user breakpoints
	 * @throws FeatureNotSupportedException
	 */
	IUserBreakpointControl getUserBreakpointControl() throws FeatureNotSupportedException;

	/**
	 * Obtain the register table. This describes the target peripheral, registers and their sub fields.
	 * 
	 * @return the register table for this connection
	 * @throws DebugException if something went wrong
	 */
	IRegisterTable getRegisterTable() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtain the register context for the given execution context.
	 * 
	 * @param context
	 * @return the register context
	 * @throws FeatureNotSupportedException
	 */
	IRegisterContext getRegisterContext(IExecutionContext context) throws FeatureNotSupportedException;

	/**
	 * Obtain the data memory access. This allows the reading and writing of non-code target memory objects, enables
	 * control over caching of data objects and the ability to check if an address overlaps with currently loaded code
	 * objects.
	 * 
	 * @return the memory access for this connection
	 * @throws DebugException if something went wrong
	 */
	IMemoryAccess getDataMemoryAccess() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtain the code memory access. This allows the reading and writing of code memory objects, enables control over
	 * caching of code objects and the ability to access all program objects (data and code).
	 * 
	 * @return the memory access for this connection
	 * @throws DebugException if something went wrong
	 */
	ICodeMemoryAccess getCodeMemoryAccess() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtain the symbol context. This is a wrapper around an execution context and symbol controller instances which
	 * provides contexts resolution.
	 * 
	 * @param context
	 * 
	 * @return the symbol context for this connection
	 * @throws FeatureNotSupportedException if the functionality is not supported by this connection.
	 */
	ISymbolContext getSymbolContext(IExecutionContext context) throws FeatureNotSupportedException;

	/**
	 * Obtain the symbol controller. Enables control over the layout of symbolic to numeric translations within an
	 * execution context.
	 * 
	 * @return the symbol controller for this connection
	 * @throws FeatureNotSupportedException
	 */
	ISymbolController getSymbolController() throws FeatureNotSupportedException;

	/**
	 * Obtain the execution state manager. This provides functions for saving and restoring target execution state
	 * information such as memory, registers, breakpoints and selected execution context.
	 * 
	 * @return the execution state manager for this connection
	 * @throws DebugException if something went wrong
	 */
	IExecutionState getExecutionState() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtain the target memory context. Allows the whole memory space to be considered as a whole, thus permitting
	 * access to the memory object associated with the current default execution context.
	 * 
	 * @return the memory context for this connection
	 * @throws DebugException if something went wrong
	 */
	IMemoryContext getMemoryContext() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtain the stack context. Provides access to the call frame stack for the current default execution context.
	 * 
	 * @return the stack context for this connection
	 * @throws DebugException if something went wrong
	 */
	IStackContext getStackContext() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtain the address factory. Provides access to address factories for maintaining the same underlying address
	 * management but with support for different underlying address types.
	 * 
	 * @return the address factory for this connection
	 * @throws DebugException if something went wrong
	 */
	IAddressFactory getAddressFactory() throws FeatureNotSupportedException, DebugException;

	/**
	 * Describe a given address in this connection.
	 * 
	 * @return the address description service.
	 */
	IAddressDescriber getAddressDescriber() throws DebugException;

	/**
	 * Obtain an instruction disassembler. Enables the decoding of instructions from binary to a human readable form.
	 * 
	 * @return the instruction disassembler for this connection
	 * @throws DebugException if something went wrong
	 */
	IInstructionDisassembler getDisassembler() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtain an instruction decoder. Provides the ability to step an instruction pointer by one instruction without
	 * altering the processor state, discover the length of the next instruction to be decoded and base decoding control
	 * on registers.
	 * 
	 * @return the instruction decoder for this connection
	 * @throws DebugException if something went wrong
	 */
	IInstructionDecoder getDecoder() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtain the event manager. The event manager allows requesting to be notified about meaningful events happening in
	 * the target application. One example would be a target program that is being debugged using this connection APIs,
	 * the event manager would allow to be notified by events such as the beginning of the target program execution,
	 * its loading or its unloading.
	 * 
	 * @return event manager for this connection
	 * @throws FeatureNotSupportedException
	 */
	IEventManager getEventManager() throws FeatureNotSupportedException;

	/**
	 * Obtain the event source. The event source provides the ability to wait for events, according to criteria, when
	 * the {@link IEventSource#waitForEvents} method is called. The target can be then stopped as result of the events
	 * captured by the event source.
	 * 
	 * @return event source for this connection
	 * @throws FeatureNotSupportedException
	 */
	IEventSource getEventSource() throws FeatureNotSupportedException;

	/**
	 * Obtain the interface to the function call capability.
	 * 
	 * @return the function call capability object.
	 * @throws DebugException if something went wrong
	 */
	IFunctionCall getFunctionCall() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtain an interface to the function return value capability.
	 * 
	 * @return the function return value object.
	 * @throws DebugException if something went wrong
	 */
	IFunctionReturnValue getFunctionReturnValue() throws FeatureNotSupportedException, DebugException;

	/**
	 * Return a function parameter.
	 * 
	 * @param eci context in which this method is called
	 * @param index zero based for subsequent function call parameters
	 * @return value of the function parameter
	 * @throws DebugException if something went wrong
	 * @throws FeatureNotSupportedException if this connection does not support this function
	 */
	long getFunctionParameter(IExecutionContext eci, int index) throws DebugException, FeatureNotSupportedException;

	/**
	 * Get the Runtime Properties of the target.
	 * <p>
	 * The runtime parameters repository is specific to the connected target.
	 * 
	 * @return a repository of target application runtime parameters
	 * @throws DebugException if something went wrong
	 */
	IRuntimeParametersControl getRuntimeParametersControl() throws FeatureNotSupportedException, DebugException;

	/**
	 * Get the information describing the target processor
	 * 
	 * @return the object describing the target processor
	 * @throws FeatureNotSupportedException
	 */
	ITargetDetails getTargetDetails() throws FeatureNotSupportedException;

	/**
	 * Get an object capable of searching for source locations.
	 * 
	 * @return the source location search object.
	 * @throws DebugException if something went wrong
	 */
	ISourceLocationSearch getSourceLocationSearch() throws FeatureNotSupportedException, DebugException;

	/**
	 * Return an instance of the flash programming interface.
	 * 
	 * @return the flash programming interface
	 * @throws DebugException if something went wrong
	 */
	IFlashProgrammingInfo getFlashProgrammingInfo() throws FeatureNotSupportedException, DebugException;

	/**
	 * Return an instance of the reset interface.
	 * 
	 * @return the reset interface
	 * @throws DebugException if something went wrong
	 */
	IReset getReset() throws FeatureNotSupportedException, DebugException;

	/**
	 * Return an instance of the signal control interface.
	 * 
	 * @return the signal control interface
	 * @throws FeatureNotSupportedException
	 */
	ISignalControl getSignalControl() throws FeatureNotSupportedException;

	/**
	 * Get the vector support interface. This interface allows an object that implements this interface to supply
	 * information about the interrupt vector table.
	 * 
	 * @return the vector support object.
	 * @throws DebugException if something went wrong
	 */
	IVectorSupport getVectorSupport() throws FeatureNotSupportedException, DebugException;

	/**
	 * Get the connected state.
	 * 
	 * @return true if this connection is currently in the connected state.
	 */
	boolean isConnected();

	/**
	 * Flag indicating this connection is in the process of being disconnected.
	 * 
	 * @return true if the connection is currently being disconnected
	 */
	boolean isDisconnecting();

	/**
	 * Determine if the given execution context (thread) is running. For a target system this may not represent physical
	 * activity, it could represent the state at which the target was last left.
	 * 
	 * @param context
	 * @return true if the specified execution context is running
	 */
	boolean isRunning(IExecutionContext context);

	/**
	 * Determine if the given execution context (thread) is suspended. For a target system this will represent physical
	 * activity, the target is not currently executing that context.
	 * 
	 * @param context
	 * @return true if the specified execution context is suspended
	 */
	boolean isSuspended(IExecutionContext context);

	/**
	 * Determine if the given execution context (thread) is stopped. This state is a special form of suspended where the
	 * target is physically not executing that context and the context is not going to execute again without resetting
	 * the system.
	 * 
	 * @param context
	 * @return true if the specified execution context is stopped
	 */
	boolean isStopped(IExecutionContext context);

	/**
	 * Determine if the given execution context (thread) is terminated. In this state the target will not run the
	 * context again.
	 * 
	 * @param context
	 * @return true if the specified execution context is terminated
	 */
	boolean isTerminated(IExecutionContext context);

	/**
	 * Determine if the target system is powered down.
	 * 
	 * @param context
	 * @return true if the specified target system is powered down
	 */
	boolean isPoweredDown(IExecutionContext context);

	/**
	 * Determine if the given execution context (thread) is held in reset.
	 * 
	 * @param context
	 * @return true if the specified execution context is held in reset
	 */
	boolean isHeldInReset(IExecutionContext context);

	/**
	 * Determine if the given execution context (thread) is paused.
	 * 
	 * @param context
	 * @return true if the specified execution context is paused
	 */
	boolean isPaused(IExecutionContext context);

	/**
	 * Return an interface to the dynamic library loader/unloader.
	 * 
	 * @return the dynamic library control object.
	 * @throws FeatureNotSupportedException
	 * @throws DebugException if something went wrong
	 */
	IDynamicLibraryControl getDynamicLibraryControl() throws FeatureNotSupportedException, DebugException;

	/**
	 * Returns the interface to the execution context manager.
	 * 
	 * @return the execution context control interface.
	 * @throws FeatureNotSupportedException
	 * @throws DebugException if something went wrong
	 */
	IExecutionContextControl getExecutionContextControl() throws FeatureNotSupportedException, DebugException;

	/**
	 * Return and interface to the execution context support object. This describes the attributes of a selected
	 * execution context.
	 * 
	 * @return the interface to the execution context support object.
	 * @throws FeatureNotSupportedException
	 * @throws DebugException if something went wrong
	 */
	IExecutionContextSupport getExecutionContextSupport() throws FeatureNotSupportedException, DebugException;

	/**
	 * Returns the interface to the execution context storage control.
	 * 
	 * @return thread storage control interface.
	 * @throws FeatureNotSupportedException
	 * @throws DebugException if something went wrong
	 */
	IExecutionContextLocalStorageControl getExecutionContextLocalStorageControl()
			throws FeatureNotSupportedException, DebugException;

	/**
	 * Returns the interface to the semihosting control
	 * 
	 * @return the semihosting info interface
	 * @throws FeatureNotSupportedException
	 * @throws DebugException if something went wrong
	 */
	ISemihostingInfo getSemihostingInfo() throws FeatureNotSupportedException, DebugException;

	/**
	 * Returns the settings registry or null if the connection does not support the registry
	 *
	 * @return the settings registry
	 */
	@Nullable
	ISettingsRegistry getSettingsRegistry();

	/**
	 * Obtains an interface to the loaded OS module controller.
	 * @return the OS module control interface
	 * @throws FeatureNotSupportedException
	 * @throws DebugException if something went wrong
	 */
	IOSModuleControl getOSModuleControl() throws FeatureNotSupportedException, DebugException;

	/**
	 * Gets the version information for an operating system.
	 * @return the version info or null if there is no version data (or no operating system)
	 * @throws FeatureNotSupportedException
	 * @throws DebugException if something went wrong
	 */
	@Nullable
	IOSVersion getOSVersion() throws FeatureNotSupportedException, DebugException;

	/**
	 * Obtains an interface for controlling access to the operating system log.
	 * @return an interface for controlling access to the operating system log
	 */
	IOSLogControl getOSLogControl() throws FeatureNotSupportedException;

	/**
	 * Obtains an interface for controlling access to the MMU Control Store.
	 *
	 * @return an interface for controlling access to the MMU Control Store
	 */
	IMMUControl getMMUControl() throws FeatureNotSupportedException;

	/**
	 * Gets the current state of the operating system.
	 * @return the state of the operating system
	 */
	OSState getOSState();

	/**
	 * Snapshot list of all active execution contexts.
	 * @return the list of all active execution contexts
	 * @throws DebugException
	 */
	List<IExecutionContext> listActiveExecutionContexts() throws DebugException;

	/**
	 * Snapshot list of all execution contexts.
	 * @return the list of all execution contexts
	 * @throws DebugException
	 */
	List<IExecutionContext> listAllExecutionContexts() throws DebugException;

	/**
	 * Snapshot list of all clusters.
	 * @return the list of all clusters
	 * @throws DebugException
	 */
	List<IExecutionContextCluster> listAllClusters() throws DebugException;

	/**
	 * Returns the interface to the register cache
	 * 
	 * @return register cache control interface.
	 * @throws FeatureNotSupportedException
	 * @throws DebugException if something went wrong
	 */
	IRegisterCacheControl getRegisterCacheControl() throws FeatureNotSupportedException, DebugException;

	/**
	 * Register a target abstraction
	 * @param architecture the architecture to register abstraction for
	 * @param abstraction the abstraction to register
	 */
	void registerTargetAbstraction(IArchitecture architecture, ITargetAbstractionGenerator abstraction);

	/**
	 * Gets the virtualization state of this connection.
	 * @return the virtualization state
	 */
	IVirtualizationState getVirtualizationState();

	/**
	 * Calculates if the execution context is terminated or not.
	 */
	boolean isExecutionContextTerminated(IExecutionContext eci) throws DebugException;

	/**
	 * Creates a new register name instance, associated with this connection
	 * @param name
	 * @return register name instance
	 */
	IRegisterName getRegisterName(String name);

	/**
	 * Determine if the instruction at the given address is a software breakpoint instruction.
	 */
	boolean isSoftwareBreakpointInstruction(IExecutionContext eci, IAddress address) throws DebugException;

	/**
	 * Get an object that represents flash programming functionality with this connection
	 * 
	 * @param client - The client to interact with when a target needs to be selected for flash programming
	 * @return The object that represents flash programming functionality
	 * @throws DebugException
	 */
	IFlashProgrammer getFlashProgrammer(IFlashClient client) throws DebugException;

	/**
	 * Retrieves an interface to calculate and evaluate expressions
	 * 
	 */
	IExpressionEvaluator getExpressionEvaluator() throws DebugException;

	/**
	 * Retrieves an interface to calculate and evaluate expressions using the Simple Expression Evaluator
	 * @return the interface to evaluate expressions
	 * @throws DebugException
	 */
	 ISimpleExpressionEvaluator getSimpleExpressionEvaluator() throws DebugException;

	/**
	 * @return the data model control interface or throws an exception if this connection does not provide one.
	 * @throws FeatureNotSupportedException
	 * @throws DebugException
	 */
	IDataModelControl getDataModelControl() throws FeatureNotSupportedException, DebugException;

}
