package com.belbelio.debug.os.stopmode;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.connection.IRun;
import com.belbelio.debug.core.interfaces.target.connection.IStep;
import com.belbelio.debug.core.interfaces.target.connection.IStop;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.os.OSTargetAbstractionShim;
import com.belbelio.debug.os.stopmode.registers.StopModeRegisterProvider;
import com.belbelio.debug.os.stopmode.threads.KernelExecutionControlContext;
import com.belbelio.debug.os.stopmode.threads.StopModeExecutionContextSupport;

/**
 * Routes run, step and stop through a single StopModeExecutionControl. It also wraps memory access
 * and registers so that stop-mode thread contexts reach the child connection as target contexts.
 */
public abstract class StopModeTargetAccessShim extends OSTargetAbstractionShim {

	private StopModeExecutionControl execControl;
	private ITargetMemoryAccess memoryAccess;
	private IBreakpointSupport breakSupport;
	private final StopModeOSAbstraction osAbstraction;
	/**
	 * This same instance is passed to the execution control, so the contexts it records are what
	 * getExecutionControlContext returns.
	 */
	private final KernelExecutionControlContext executionControlContext = new KernelExecutionControlContext();

	/**
	 * 
	 * @param childTargetConnection
	 *            child target connection
	 * @param osAbstraction
	 *            used to wrap child register provider to provide
	 *            exclusion/substitution mechanism
	 * @throws DebugException
	 */
	protected StopModeTargetAccessShim(ITargetConnection childTargetConnection, StopModeOSAbstraction osAbstraction) throws DebugException {
		super(childTargetConnection);
		this.osAbstraction = osAbstraction;
		// The control is given the child connection, not this shim. Its run, step and stop
		// therefore reach the target instead of calling back into this class.
		this.execControl = new StopModeExecutionControl(childTargetConnection,
				getExecutionControlContext());
	}

	@Override
	public IRun getRunControl() throws FeatureNotSupportedException {
		return execControl;
	}

	@Override
	public IStep getStepControl() throws FeatureNotSupportedException {
		return execControl;
	}

	@Override
	public IStop getStopControl() throws FeatureNotSupportedException {
		return execControl;
	}

	@Override
	public void connect(ConnectionProperties properties, IConnection connection)
			throws DebugException, TargetException {
		super.connect(properties, connection);
		// Must follow super.connect. The execution control needs the connection for step fallback
		// and for running unscheduled threads.
		this.execControl.connect(connection);
	}

	public void addSettings(IConnection connection) throws SettingsException {
		getStopModeExecutionContextSupport().addSettings(connection);
	}

	/**
	 * Returns the stop mode thread support required by this access shim.
	 * 
	 * @return kernel data support
	 */
	public abstract StopModeExecutionContextSupport getStopModeExecutionContextSupport();

	/**
	 * Retrieves the instance of the memory access for this operating system.
	 * 
	 * @return operating system specific memory access, or null if the default
	 *         is to be used
	 * @throws DebugException
	 *             a problem occurred retrieving the memory access
	 */
	protected abstract ITargetMemoryAccess getOSMemoryAccess()
			throws DebugException;

	/**
	 * Retrieves the instance of the breakpoint support for this operating
	 * system.
	 * 
	 * @return operating system specific breakpoint support, or null if the
	 *         default is to be used
	 * @throws DebugException
	 *             a problem occurred retrieving the breakpoint support
	 */
	protected abstract IBreakpointSupport getOSBreakpointSupport()
			throws DebugException;

	@Override
	public ITargetMemoryAccess getMemoryAccess() throws DebugException {
		// Created on first use and cached. The subclass is asked first, otherwise the child's
		// memory access is wrapped so stop-mode contexts are mapped.
		if (this.memoryAccess == null) {
			this.memoryAccess = getOSMemoryAccess();
			if (this.memoryAccess == null) {
				this.memoryAccess = new StopModeTargetMemoryAccess(childTargetConnection.getMemoryAccess());
			}
		}
		return this.memoryAccess;
	}

	@Override
	public IBreakpointSupport getBreakpointSupport() throws DebugException {
		// A null from the subclass is not cached. The child's support is returned and
		// getOSBreakpointSupport is asked again on the next call.
		if (this.breakSupport == null) {
			this.breakSupport = getOSBreakpointSupport();
			if (this.breakSupport == null) {
				return childTargetConnection.getBreakpointSupport();
			}
		}
		return this.breakSupport;
	}

	@Override
	public IRegisterProvider getRegisterProvider()
			throws FeatureNotSupportedException {
		// A new provider is built on every call. It wraps the bare-metal provider so osAbstraction
		// can exclude or substitute registers.
		IRegisterProvider bareMetalProvider = super.getRegisterProvider();
		return new StopModeRegisterProvider(osAbstraction, bareMetalProvider);
	}

	public KernelExecutionControlContext getExecutionControlContext() {
		return executionControlContext;
	}
}
