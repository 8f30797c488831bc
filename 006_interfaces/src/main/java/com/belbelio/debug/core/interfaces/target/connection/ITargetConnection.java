package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegisterCacheControl;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.signals.IVectorSupport;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilitiesTree;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Map;

/**
 * Opaque handle to target connections.
 *
 */
@DefaultAnnotation(NonNull.class)
public interface ITargetConnection {

	/**
	 * Returns the unique identifier for this connection.
	 *
	 * @return ID, can't be {@code null}.
	 */
	String getID();

	/**
	 * Connect to the target. Expected implementors to
	 * wrap internal errors as required.
	 *
	 * @param props those properties that are needed to connect, or {@code null} if already
	 * known.
	 *
	 * @param connection the underlying connection to use. A value of {@code null} implies that
	 * one should be created or reused (if available).
	 *
	 * @throws DebugException if an error occurred.
	 * @throws TargetException if the target is not in a sensible state for connecting.
	 */
	void connect(@Nullable ConnectionProperties props, @Nullable IConnection connection) throws DebugException, TargetException;

	/**
	 * Returns a display name for the connection. As some connection
	 * types have no real notion of a name, implementors can generate these
	 * as appropriate.
	 *
	 * @return the name.
	 */
	String getName() throws DebugException;

	/**
	 * Like every method here, its result falls under the interface-wide NonNull default
	 * annotation.
	 */
	String getConfigurationKey() throws DebugException;

	/**
	 * Disconnects from the target.
	 *
	 * @throws DebugException if an error occurred or the system was
	 * otherwise unable to disconnect.
	 */
	void disconnect() throws DebugException;

	/**
	 * Returns the architecture of the target. Some targets
	 * may report different architectures based on the execution
	 * context.
	 *
	 * @return the architecture.
	 * @throws DebugException if an error occurs.
	 */
	IArchitecture getArchitecture() throws DebugException;

	/**
	 * Control for running on the target.
	 *
	 * @return the interface.
	 * @throws FeatureNotSupportedException if the feature is not supported.
	 */
	IRun getRunControl() throws FeatureNotSupportedException;

	/**
	 * Control for stopping the target.
	 *
	 * @return the interface.
	 * @throws FeatureNotSupportedException if the feature is not supported.
	 */
	IStop getStopControl() throws FeatureNotSupportedException;

	/**
	 * Control for stepping on the target.
	 *
	 * @return the interface.
	 * @throws FeatureNotSupportedException if the feature is not supported.
	 */
	IStep getStepControl() throws FeatureNotSupportedException;

	/**
	 * Control for running on the target in reverse.
	 *
	 * @return the interface.
	 * @throws FeatureNotSupportedException if the feature is not supported.
	 */
	IReverseRun getReverseRunControl() throws FeatureNotSupportedException;

	/**
	 * Control for stepping on the target in reverse.
	 *
	 * @return the interface.
	 * @throws FeatureNotSupportedException if the feature is not supported.
	 */
	IReverseStep getReverseStepControl() throws FeatureNotSupportedException;

	/**
	 * Control for resetting the target. Resetting may involve multiple
	 * cores.
	 *
	 * @return the interface.
	 * @throws FeatureNotSupportedException if the feature is not supported.
	 */
	IReset getResetControl() throws FeatureNotSupportedException;

	/**
	 * Returns a service that allows manipulation of a target's memory.
	 *
	 * @return the memory access service.
	 * @throws DebugException if an error occurs.
	 */
	ITargetMemoryAccess getMemoryAccess() throws DebugException;

	/**
	 * Returns a provider through which registers can be added, queried, etc.
	 *
	 * @return the register provider.
	 * @throws FeatureNotSupportedException if the feature is not supported.
	 */
    IRegisterProvider getRegisterProvider() throws FeatureNotSupportedException;

    /**
     * Returns a provider for register cache control. If the control is not supported or initialised, then null is returned.
     *
     * @return the interface, or {@code null} if not supported/initialised.
     */
    IRegisterCacheControl getRegisterCacheControl() throws FeatureNotSupportedException;

	/**
	 * Returns the breakpoint support on this target.
	 *
	 * @return breakpoint support, or {@code null} if none is available.
	 * @throws FeatureNotSupportedException if the feature is not supported.
	 * @throws DebugException if an error occurs.
	 */
	IBreakpointSupport getBreakpointSupport() throws FeatureNotSupportedException, DebugException;

	/**
	 * Returns the signal/vector support on this target.
	 *
	 * @return signal support, or {@code null} if none is available.
	 * @throws FeatureNotSupportedException if the feature is not supported
	 */
	IVectorSupport getSignalSupport() throws FeatureNotSupportedException;

	/**
	 * Returns the thread support on this target. Threads may not be
	 * supported. It also includes handling the getting of processes.
	 *
	 * @return thread support, or {@code null} if none is available.
	 * @throws FeatureNotSupportedException if threads are not supported.
	 */
	IExecutionContextSupport getExecutionContextSupport() throws FeatureNotSupportedException;

	/**
	 * Get capabilities.
	 *
	 * @throws DebugException if an error occurs.
	 */
	ICapabilitiesTree getCapabilities() throws DebugException;

	/**
	 * The listener parameter falls under the interface-wide NonNull default annotation.
	 */
	void addTargetMessageListener(ITargetMessageListener listener);
	void removeTargetMessageListener(ITargetMessageListener listener);

	/**
	 * Is this instance currently connected to the target.
	 * @return {@code true} if connected, {@code false} otherwise.
	 */
	boolean isConnected();

	/**
	 * Get configuration items.
	 *
	 * @return the configuration interface.
	 * @throws FeatureNotSupportedException if the feature is not supported.
	 */
	IConfig getConfig() throws FeatureNotSupportedException;

	/**
	 * Notifies the target of resolved symbols.
	 *
	 * @param symbols location/address symbol map.
	 */
	void notifyOfSymbolResolution(Map<String, IAddress> symbols);

	/**
	 * Ask the proxy to get the symbols.
	 */
	void getSymbols();

	/**
	 * Return a client for managing flash operations.
	 *
	 * @param flashClient the client that manages the feedback from the flash operation.
	 *
	 * @return an implementation of {@link IFlashProgrammer}. Can't
	 * be {@code null}.
	 *
	 * @throws DebugException if an error occurs.
	 */
	IFlashProgrammer getFlashProgrammer(IFlashClient flashClient) throws DebugException;
}
