/*
 * Stands in for an operating system layer that offers almost nothing. connect builds the one
 * execution context control from the connection it is given, and getExecutionContextControl hands
 * that object back. Most other feature getters throw FeatureNotSupportedException, passing it the
 * requested interface and this class, so callers must be ready to do without the feature. The
 * target access shim forwards execution context support to the wrapped connection, the memory
 * context shim returns its argument unchanged, and the OS state is always ACTIVE. cleanup and
 * destroy release nothing, so the control object set by connect is the only state.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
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
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextLocalStorageControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSLogControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModuleControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;
import com.belbelio.debug.os.OSTargetAbstractionShim;

public class DummyOperatingSystemAbstraction implements IOperatingSystemAbstraction {

	/**
	 * Null until connect runs, and each later connect call replaces it with a new control for the
	 * latest connection.
	 */
	private IExecutionContextControl execContextControl;

	@Override
	public void connect(ConnectionProperties connectionProperties, IConnection connectable,
			ITargetAbstraction target) throws DebugException {
		// The properties and the target abstraction are ignored, and only the connection is passed
		// on.
		this.execContextControl = new DummyExecutionContextControl(connectable);
	}

	/**
	 * Nothing is released here, so execContextControl stays set after cleanup and also after
	 * destroy.
	 */
	@Override
	public void cleanup() throws DebugException {
		// Nothing to do
	}

	@Override
	public void destroy() throws DebugException {
		// Nothing to do
	}

	@Override
	public IDynamicLibraryControl getDynamicLibraryControl()
			throws FeatureNotSupportedException, DebugException {
		// Each unsupported feature throws with the requested interface and this class, so the
		// exception tells which lookup failed.
		throw new FeatureNotSupportedException(IDynamicLibraryControl.class, getClass());
	}

	public String getIdentifier() {
		return "dummy"; //$NON-NLS-1$
	}

	@Override
	public IExecutionContextControl getExecutionContextControl()
			throws FeatureNotSupportedException, DebugException {
		// Returns null if connect has not yet been called.
		return execContextControl;
	}

	@Override
	public IExecutionContextLocalStorageControl getExecutionContextLocalStorageSupport()
			throws FeatureNotSupportedException, DebugException {
		throw new FeatureNotSupportedException(IExecutionContextLocalStorageControl.class, getClass());
	}

	@Override
	public IBreakpointSupport getBreakpointSupport() throws FeatureNotSupportedException, DebugException {
		throw new FeatureNotSupportedException(IBreakpointSupport.class, getClass());
	}

	@Override
	public IOSModuleControl getOSModuleControl() throws FeatureNotSupportedException {
		throw new FeatureNotSupportedException(IOSModuleControl.class, getClass());
	}

	@Override
	public IOSVersion getVersion() throws FeatureNotSupportedException {
		throw new FeatureNotSupportedException(IOSVersion.class, getClass());
	}

	@Override
	public IOSLogControl getOSLogControl() throws FeatureNotSupportedException {
		throw new FeatureNotSupportedException(IOSLogControl.class, getClass());
	}

	@Override
	public ITargetConnection getTargetAccessShim(ITargetConnection targetAccess) throws DebugException {
		// Wraps the given connection in an anonymous OSTargetAbstractionShim subclass. Only
		// getExecutionContextSupport is overridden, and it forwards to childTargetConnection, so
		// execution contexts come from the wrapped connection and not from this OS layer.
		return new OSTargetAbstractionShim(targetAccess) {

			@Override
			public IExecutionContextSupport getExecutionContextSupport() throws FeatureNotSupportedException {
				return childTargetConnection.getExecutionContextSupport();
			}
		};
	}

	@Override
	public OSState getOSState() {
		// Reports ACTIVE whether or not connect has been called.
		return OSState.ACTIVE;
	}

	@Override
	public ISemihostingInfo getSemihostingInfo() throws FeatureNotSupportedException, DebugException {
		throw new FeatureNotSupportedException(ISemihostingInfo.class, getClass());
	}

	@Override
	public IRuntimeParametersControl getRuntimeParametersControl() throws FeatureNotSupportedException {
		throw new FeatureNotSupportedException(IRuntimeParametersControl.class, getClass());
	}

	@Override
	public IStackFrameDecoder getStackFrameDecoder(IStackFrame previousStackFrame) {
		// No decoder is offered for any frame, and callers get null here rather than the exception
		// that the feature getters throw.
		return null;
	}

	@Override
	public IDataModelControl getDataModelControl() throws FeatureNotSupportedException {
		throw new FeatureNotSupportedException(IDataModelControl.class, getClass());
	}

	@Override
	public IExecutionState getExecutionState() {
		// Returns null instead of throwing FeatureNotSupportedException, so callers must check for
		// null.
		return null;
	}

	@Override
	public IMemoryContext getMemoryContextShim(IMemoryContext memoryAccess) {
		// No translation is applied, and the memory context passed in is returned as it is.
		return memoryAccess;
	}
}
