/*
 * Wraps an ITargetConnection that is already connected and forwards every ITargetConnection call
 * except connect to it unchanged. A subclass can therefore override only the calls it needs to
 * change, while run, step, reset, memory, register, breakpoint, signal, listener, symbol and flash
 * requests still reach the child. The constructor rejects a child that is not connected, so
 * connect here does nothing, while disconnect is passed through and ends the child's connection.
 * Exceptions thrown by the child propagate to the caller as they are.
 */
package com.belbelio.debug.os;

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
import com.belbelio.debug.core.interfaces.target.connection.IConfig;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.connection.IReverseRun;
import com.belbelio.debug.core.interfaces.target.connection.IReverseStep;
import com.belbelio.debug.core.interfaces.target.connection.IRun;
import com.belbelio.debug.core.interfaces.target.connection.IStep;
import com.belbelio.debug.core.interfaces.target.connection.IStop;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMessageListener;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;

import java.util.Map;

public abstract class OSTargetAbstractionShim implements ITargetConnection {

	/**
	 * Protected so subclasses can call the child directly; every forwarding method goes through
	 * it.
	 */
	protected ITargetConnection childTargetConnection;

	/**
	 * The field is assigned before the check, and a null child fails on isConnected with a
	 * NullPointerException rather than a DebugException.
	 */
	public OSTargetAbstractionShim(ITargetConnection childTargetConnection) throws DebugException {
		this.childTargetConnection = childTargetConnection;

		// The shim never connects the child itself, so a child that is not yet connected makes
		// construction throw a DebugException with the not-connected message.
		if (!childTargetConnection.isConnected()) {
			throw new DebugException(Messages.TARGET_CONNECTION_NOT_CONNECTED);
		}

	}

	/**
	 * Does nothing and ignores both arguments, because the child was already connected when the
	 * shim was built.
	 */
	@Override
	public void connect(ConnectionProperties properties, IConnection connectable) throws DebugException, TargetException {
	}

	@Override
	public void disconnect() throws DebugException, TargetException {
		// Ends the child's connection. isConnected also asks the child, so it reports false
		// afterwards, and calling connect on the shim will not reconnect it.
		childTargetConnection.disconnect();

	}

	@Override
	public String getName() throws DebugException {
		return childTargetConnection.getName();
	}

	@Override
	public IArchitecture getArchitecture() throws DebugException {
		return childTargetConnection.getArchitecture();
	}

	/**
	 * The control objects returned here and below are the child's own, so commands issued through
	 * them act on the child target. A FeatureNotSupportedException from the child passes through.
	 */
	@Override
	public IRun getRunControl() throws FeatureNotSupportedException {
		return childTargetConnection.getRunControl();
	}

	@Override
	public IStop getStopControl() throws FeatureNotSupportedException {
		return childTargetConnection.getStopControl();
	}

	@Override
	public IStep getStepControl() throws FeatureNotSupportedException {
		return childTargetConnection.getStepControl();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belbelio.debug.core.interfaces.target.connection.ITargetConnection#getReverseRunControl()
	 */
	@Override
	public IReverseRun getReverseRunControl() throws FeatureNotSupportedException {
		return childTargetConnection.getReverseRunControl();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belbelio.debug.core.interfaces.target.connection.ITargetConnection#getReverseStepControl()
	 */
	@Override
	public IReverseStep getReverseStepControl() throws FeatureNotSupportedException {
		return childTargetConnection.getReverseStepControl();
	}

	@Override
	public IReset getResetControl() throws FeatureNotSupportedException {
		return childTargetConnection.getResetControl();
	}

	@Override
	public ITargetMemoryAccess getMemoryAccess() throws DebugException {
		return childTargetConnection.getMemoryAccess();
	}

	@Override
	public IRegisterProvider getRegisterProvider() throws FeatureNotSupportedException {
		return childTargetConnection.getRegisterProvider();
	}

	@Override
	public IRegisterCacheControl getRegisterCacheControl() throws FeatureNotSupportedException {
		return childTargetConnection.getRegisterCacheControl();
	}

	@Override
	public IBreakpointSupport getBreakpointSupport() throws DebugException {
		return childTargetConnection.getBreakpointSupport();
	}

	@Override
	public ICapabilitiesTree getCapabilities() throws DebugException {
		return childTargetConnection.getCapabilities();
	}

	@Override
	public void addTargetMessageListener(ITargetMessageListener listener) {
		// Listeners are registered on the child itself, so target messages reach them from the
		// child without passing through the shim.
		childTargetConnection.addTargetMessageListener(listener);
	}

	@Override
	public void removeTargetMessageListener(ITargetMessageListener listener) {
		childTargetConnection.removeTargetMessageListener(listener);
	}

	@Override
	public boolean isConnected() {
		// Connection state is the child's, the same state the constructor checked.
		return childTargetConnection.isConnected();
	}

	@Override
	public IConfig getConfig() throws FeatureNotSupportedException {
		return childTargetConnection.getConfig();
	}

	@Override
	public String getID() {
		return childTargetConnection.getID();
	}

	@Override
	public void notifyOfSymbolResolution(Map<String, IAddress> result) {
		// Resolved symbols are passed straight to the child; the shim keeps no copy.
		childTargetConnection.notifyOfSymbolResolution(result);
	}

	@Override
	public void getSymbols() {
		childTargetConnection.getSymbols();
	}

	@Override
	public String getConfigurationKey() throws DebugException {
		return childTargetConnection.getConfigurationKey();
	}
	
	@Override
	public IVectorSupport getSignalSupport() throws FeatureNotSupportedException {
	    return childTargetConnection.getSignalSupport();
	}

	@Override
	public IFlashProgrammer getFlashProgrammer(IFlashClient client) throws DebugException {
		// The flash programmer comes from the child and is built for the same client.
		return childTargetConnection.getFlashProgrammer(client);
	}
}
