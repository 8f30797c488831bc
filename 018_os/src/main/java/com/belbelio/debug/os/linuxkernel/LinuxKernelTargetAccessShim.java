/*
 * Adapts a base target connection for Linux kernel stop-mode debugging by swapping in kernel-aware
 * execution context support and, when the connection offers an MMU control, a physical memory shim
 * over the child's memory access. connect must run before anything else: it stores the connection
 * that the MMU lookup reads, then builds the execution context support that both getters return.
 * Breakpoint support is passed straight through from the child connection.
 */
package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.os.linuxkernel.memory.LinuxKernelPhysicalMemoryShim;
import com.belbelio.debug.os.linuxkernel.tasks.LinuxKernelExecutionContextSupport;
import com.belbelio.debug.os.stopmode.StopModeTargetAccessShim;
import com.belbelio.debug.os.stopmode.threads.StopModeExecutionContextSupport;

/**
 * The Linux Kernel OS Abstract Target Connection.
 * <p>
 * Intercepts target connection activity to enable Linux Kernel specific versions.
 */
public class LinuxKernelTargetAccessShim extends StopModeTargetAccessShim {

	private LinuxKernelOSAbstraction osAbstraction;
	private LinuxKernelExecutionContextSupport execContextSupport;
	private IConnection connection;
	
	/**
	 * Create a Linux Kernel target connection behaviour
	 * @param childTargetConnection 
	 *   base target connection.
	 * @param osAbstraction 
	 *   the associated OS abstraction.
	 * @throws FeatureNotSupportedException 
	 * @throws DebugException 
	 */
	public LinuxKernelTargetAccessShim(ITargetConnection childTargetConnection,
			LinuxKernelOSAbstraction osAbstraction) throws FeatureNotSupportedException, DebugException {
		super(childTargetConnection, osAbstraction);
		this.osAbstraction = osAbstraction;
	}
	
	/**
	 * connect to this connection's parent and use this connection's OS abstraction.
	 *  {@inheritDoc}
	 */
	@Override
	public void connect(ConnectionProperties properties, IConnection connection) throws DebugException {
		// Stored before the superclass connect, because getMMUControl reads this field whenever OS
		// memory access is requested.
		this.connection = connection;
		super.connect(properties, connection);
		// Wraps the child's execution context support and is created only after the superclass
		// connect, so both getters below return null until connect has run.
		execContextSupport = new LinuxKernelExecutionContextSupport(childTargetConnection.getExecutionContextSupport(), osAbstraction, getExecutionControlContext());
		execContextSupport.connect(connection);
	}
	
	@Override
	public IExecutionContextSupport getExecutionContextSupport()
			throws FeatureNotSupportedException {
		// The same instance is returned here and by getStopModeExecutionContextSupport, so both
		// views share one state.
		return execContextSupport;
	}
	
	@Override
	public StopModeExecutionContextSupport getStopModeExecutionContextSupport() 
	{
		return execContextSupport;
	}
	
	@Override
	protected IBreakpointSupport getOSBreakpointSupport() throws DebugException
	{
		return childTargetConnection.getBreakpointSupport();
	}

	@Override
	protected ITargetMemoryAccess getOSMemoryAccess() throws DebugException {
		IMMUControl mmuControl = getMMUControl();
		if (mmuControl != null) {
			return new LinuxKernelPhysicalMemoryShim(mmuControl, childTargetConnection.getMemoryAccess());
		} else {
			// With no MMU control there is no physical address translation, so no OS memory access
			// layer is supplied.
			return null;
		}
	}

	private IMMUControl getMMUControl() {
		try {
			return connection.getMMUControl();
		} catch (FeatureNotSupportedException e) {
			// An unsupported MMU is reported as null, which steers getOSMemoryAccess into its
			// no-shim branch.
			return null;
		}
	}

}
