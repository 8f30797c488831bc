package com.belbelio.debug.core.targetabstraction.oban.semihosting;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.core.targetabstraction.arm.semihosting.ARMSemihostingCommandFactory;
import com.belbelio.debug.core.targetabstraction.arm.semihosting.ARMSemihostingOpInfo;
import com.belbelio.debug.core.targetabstraction.oban.ObanTargetAbstraction;
import com.belbelio.debug.os.semihosting.ISemihostingReturnInfo;
import com.belbelio.debug.os.semihosting.ISemihostingSupport;

import java.util.Set;

/**
 * The semihosting support class for ARMv8 target abstraction.
 */
public class V8SemihostingSupport implements ISemihostingSupport {

	private final IConnection connection;
	private final ObanTargetAbstraction aarch64TargetAbstraction;
	private final ARMTargetAbstraction aarch32TargetAbstraction;
	/**
	 * Null until connect() runs.
	 */
	private ISemihostingControl semihostingControl;
	private final AArch64CommandFactory aarch64CommandFactory;
	private final ARMSemihostingCommandFactory aarch32CommandFactory;

	/**
	 * Constructs a new semihosting abstraction.
	 * 
	 * @param connection
	 *            the connection interface.
	 * @param aarch64TargetAbstraction
	 * @param aarch32TargetAbstraction
	 */
	public V8SemihostingSupport(final IConnection connection, final ObanTargetAbstraction aarch64TargetAbstraction,
			final ARMTargetAbstraction aarch32TargetAbstraction) {
		this.connection = connection;
		this.aarch64TargetAbstraction = aarch64TargetAbstraction;
		this.aarch32TargetAbstraction = aarch32TargetAbstraction;
		// Both factories are built once and shared by every op info this support creates.
		this.aarch64CommandFactory = new AArch64CommandFactory(connection);
		this.aarch32CommandFactory = new ARMSemihostingCommandFactory(connection);
	}

	public void connect() {
		// One control is shared by all execution contexts.
		semihostingControl = new V8SemihostingControl(connection, aarch64TargetAbstraction, this);
	}
	
	/**
	 * Creates the SemihostingControl object to be used for the engine context supplied.
	 * 
	 * @param execContext
	 *            the engine context to create the control on.
	 * 
	 * @return the ISemihostingControl used to manage semihosting for this context, or null if not supported.
	 */
	@Override
	public ISemihostingControl createSemihostingControl(IExecutionContext execContext) {
		// Returns the same shared control for every context, and null before connect().
		return semihostingControl;
	}

	@Override
	public ISemihostingReturnInfo getOperationInfo(IExecutionContext execContext, IExecutionStatus event,
			Set<IAddress> trapAddrs) throws DebugException {
		// The width of the stop address chooses the decoder. 64-bit addresses go to the V8
		// decoder, which can still pick the AArch32 commands when the exception came from AArch32.
		// Any other width goes to the ARM decoder.
		int sizeInBits = event.getStopAddress().getAddress().getSizeInBits();
		if (sizeInBits == 64) {
			return new V8SemihostingOpInfo(connection, execContext, aarch64TargetAbstraction, event, trapAddrs,
					aarch64CommandFactory, aarch32CommandFactory);
		} else {
			return new ARMSemihostingOpInfo(connection, execContext, aarch32TargetAbstraction, event, trapAddrs,
					aarch32CommandFactory);
		}
	}
}
