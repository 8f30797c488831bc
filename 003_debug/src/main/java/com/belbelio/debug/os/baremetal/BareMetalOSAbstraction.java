/*
 * Bare-metal operating-system layer that offers no OS services. connect builds the
 * execution-context control, sets up vector breakpoints and signals through a VectorController,
 * and hooks a VectorSignalFilter into run control so stops on those vectors can be logged or
 * passed over. cleanup undoes the vector setup and then the filter, and must follow connect, since
 * it uses the connection saved there. Every OS feature query (dynamic libraries, thread-local
 * storage, modules, version, logging) throws FeatureNotSupportedException, and target access
 * passes straight through. The class is abstract, so only a subclass can be created.
 */
package com.belbelio.debug.os.baremetal;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.ExecutionContextControl;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.target.abstraction.IOSVersion;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextLocalStorageControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSLogControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModuleControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;
import com.belbelio.debug.os.baremetal.vectors.VectorController;
import com.belbelio.debug.os.baremetal.vectors.VectorSignalFilter;

public abstract class BareMetalOSAbstraction implements IOperatingSystemAbstraction
{
	private IConnection connection;
	/**
	 * Created with the object, so it exists before connect and the same instance is returned to
	 * every caller.
	 */
	private IBreakpointSupport breakpointSupport = new BareMetalBreakpointSupport();
	/**
	 * Null until connect runs; getExecutionContextControl returns whatever is stored here,
	 * including null.
	 */
	protected ExecutionContextControl executionContextControl;
	private VectorController vectorController;
	private VectorSignalFilter vectorFilter;

	@Override
	public void connect(final ConnectionProperties connectionProperties, final IConnection connection,
			final ITargetAbstraction targetAbstraction) throws DebugException
	{
		this.connection = connection;
		this.executionContextControl = new ExecutionContextControl(this.connection);
		// Controller and filter share one connection, so the filter reads the same signal control
		// that the controller registers its signals with.
		this.vectorController = new VectorController(connection);
		this.vectorFilter = new VectorSignalFilter(connection);

		// Vectors are set up with a null execution context rather than a specific one; the
		// connection properties decide each vector's initial stop state.
		this.vectorController.initVectors(connectionProperties, null);

		// Add our filter so we can check for passing to vectors
		try
		{
			// Without stop-filter support the vector breakpoints still exist, but this layer never
			// suppresses a stop.
			connection.getRunControl().addStopFilter(this.vectorFilter, FilterPriorities.OS_ABSTRACTION);
		}
		catch(FeatureNotSupportedException e)
		{
			// Not supported on this connection
		}
	}

	@Override
	public void cleanup() throws DebugException
	{
		// Each part is released once and nulled, so a repeated cleanup does nothing. If
		// cleanupVectors throws, the filter is still removed.
		try
		{
			if(this.vectorController != null)
			{
				this.vectorController.cleanupVectors(null);
				this.vectorController = null;
			}
		}
		finally
		{
			if(this.vectorFilter != null)
			{
				try
				{
					this.connection.getRunControl().removeStopFilter(this.vectorFilter);
				}
				catch(FeatureNotSupportedException e)
				{
					// Not supported on this connection
				}
				this.vectorFilter = null;
			}
		}
	}

	@Override
	public void destroy() throws DebugException
	{
	}

	@Override
	public IDynamicLibraryControl getDynamicLibraryControl() throws FeatureNotSupportedException, DebugException
	{
		// Each unsupported feature query throws instead of returning null, so callers must catch
		// FeatureNotSupportedException.
		throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_DYNAMIC_LIBRARIES);
	}

	@Override
	public IExecutionContextLocalStorageControl getExecutionContextLocalStorageSupport()
			throws FeatureNotSupportedException, DebugException
	{
		throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_THREAD_LOCAL_STROAGE);
	}

	@Override
	public IOSModuleControl getOSModuleControl() throws FeatureNotSupportedException
	{
		throw new FeatureNotSupportedException(Messages.NO_OS_MODULE_SUPPORT);
	}

	@Override
	public IOSVersion getVersion() throws FeatureNotSupportedException, DebugException
	{
		throw new FeatureNotSupportedException(Messages.NO_OS_VERSION_SUPPORT);
	}

	@Override
	public IOSLogControl getOSLogControl() throws FeatureNotSupportedException
	{
		throw new FeatureNotSupportedException(Messages.NO_OS_LOG_SUPPORT);
	}

	@Override
	public ITargetConnection getTargetAccessShim(ITargetConnection connection) throws DebugException
	{
		// No shim is added: the target connection is returned unchanged.
		return connection;
	}

	@Override
	public IExecutionContextControl getExecutionContextControl() throws FeatureNotSupportedException, DebugException
	{
		return this.executionContextControl;
	}

	@Override
	public IBreakpointSupport getBreakpointSupport() throws FeatureNotSupportedException, DebugException
	{
		return this.breakpointSupport;
	}

	public IConnection getConnection()
	{
		// Null before connect.
		return this.connection;
	}
}
