package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IDisconnectable;
import com.belbelio.debug.core.interfaces.connection.IRuntimeParametersControl;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.memory.IMemoryContext;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingInfo;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.target.abstraction.IOSVersion;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;

import edu.umd.cs.findbugs.annotations.Nullable;

/**
 * The operating system (OS) abstraction interface is located at the
 * second-level of the abstraction sequence, typically build using the
 * {@link IOperatingSystemSupervisor} to create an instance of
 * {@link IOperatingSystemAbstraction}.
 */
public interface IOperatingSystemAbstraction extends IDisconnectable {

	/**
	 * @return A unique identifier from tool-chain vendors
	 *
	 * @see IOperatingSystemSupervisor
	 */
	public String getIdentifier();

	/**
	 * Invoked to register for target event callbacks and either register the
	 * connection with the underlying core target or attach to the
	 * target-adapter to obtain a process identifier that will be used to
	 * track process loading.
	 *
	 * @param properties        The properties that defines the connection
	 * @param parentConnection  The core connection
	 * @param target            The operating system's underlying target
     * @throws DebugException
	 */
    void connect(ConnectionProperties properties, IConnection parentConnection, ITargetAbstraction target) throws DebugException;

	/**
	 * @return	An instance of {@link IDynamicLibraryControl}
	 * @throws FeatureNotSupportedException
	 */
	public IDynamicLibraryControl getDynamicLibraryControl() throws FeatureNotSupportedException, DebugException;

	/**
	 * @return	An instance of {@link IExecutionContextControl}
	 * @throws FeatureNotSupportedException
	 */
	public IExecutionContextControl getExecutionContextControl() throws FeatureNotSupportedException, DebugException;

	/**
	 * Like the other sub-control getters, this throws FeatureNotSupportedException when the
	 * operating system lacks the feature. The returned control resolves tlsKey values to
	 * addresses. Per getOSState, results may not be valid unless the state is OSState.ACTIVE, so
	 * callers should check it before relying on resolved locations.
	 */
	public IExecutionContextLocalStorageControl getExecutionContextLocalStorageSupport() throws FeatureNotSupportedException, DebugException;

	/**
	 * @return A non-null {@link IBreakpointSupport} that is capable of
	 *			inserting breakpoints associated this operating system
	 * @throws FeatureNotSupportedException  when the operating system is unable to support this
	 * @throws DebugException
	 */
	public IBreakpointSupport getBreakpointSupport() throws FeatureNotSupportedException, DebugException;

	/***
	 * @return A non-null {@link IOSModuleControl} that is needed to control
	 *  		the module loading for the break point for module support
	 */
	public IOSModuleControl getOSModuleControl() throws FeatureNotSupportedException;

	/**
	 * @return The version of the operating system
	 * @throws FeatureNotSupportedException
	 * @throws DebugException
	 */
	public IOSVersion getVersion() throws FeatureNotSupportedException, DebugException;

	/***
	 * Provides the means through which operating system logging can be
	 * like remote console output
	 */
	public IOSLogControl getOSLogControl() throws FeatureNotSupportedException;

	/**
	 * Provide a way to retrieve the target access shims that are available to the operating system
	 * so that it is transparent to what is connected.
	 *
	 * @return an {@link ITargetConnection} that has the necessary classes to support the way in which it communicates
	 * 		   with the hardware
     * @throws DebugException
	 */
    ITargetConnection getTargetAccessShim(ITargetConnection connection) throws DebugException;

	/**
	 * Provides access to the state of the operating system.  Information
	 * from the sub-control interfaces may not be valid if the operating
	 * system state is not {@link OSState#ACTIVE}.
	 *
	 * @return The current operating system state.
	 */
	public OSState getOSState();

	/**
	 * @return	A non-null {@link ISemihostingInfo} that provides information such as
	 * 			the command line passed to the operating system image.
     * @throws DebugException
     * @throws FeatureNotSupportedException  when semihosting provides no additional information
	 */
	public ISemihostingInfo getSemihostingInfo() throws FeatureNotSupportedException, DebugException;

    /**
     * Access the interface responsible for the semantics of the command-line
     */
    public IRuntimeParametersControl getRuntimeParametersControl() throws FeatureNotSupportedException;

	/**
	 * @param frame
	 * @return	An {@link IStackFrameDecoder} for use with the provided stack frame
	 * 			or <code>null</code> if no method is provided
	 */
	@Nullable public IStackFrameDecoder getStackFrameDecoder(IStackFrame frame);

    /**
     * Access a means to view a data model
     */
    public IDataModelControl getDataModelControl() throws FeatureNotSupportedException;



    /**
     * Obtains the current execution state of a target, when requested and used
     * to maintain state feature control
     * @return an instance of {@link IExecutionState} our non-null value
     */
    public IExecutionState getExecutionState();

    /**
     * Takes a memory context and returns the one callers should use for this operating system, in
     * the same way getTargetAccessShim does for connections. Unlike most accessors here it
     * declares no checked exceptions, so it cannot report missing support through
     * FeatureNotSupportedException or DebugException. Callers therefore get a context back in
     * every case and must treat whatever is returned as the context to use.
     */
    public IMemoryContext getMemoryContextShim(IMemoryContext memoryContext);
}
