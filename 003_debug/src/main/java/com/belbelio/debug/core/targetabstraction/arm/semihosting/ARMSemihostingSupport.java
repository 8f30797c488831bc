/*
 * Chooses, on connect, a semihosting control that matches the ARM architecture of the target, and
 * hands out operation info for each trap. connect reads the architecture through the first active
 * execution context and stores one control. createSemihostingControl then returns that control for
 * every context, so connect must run first or that method returns null. getOperationInfo builds a
 * fresh operation-info object for each trap event, and all of them share the one command factory
 * made in the constructor.
 */
package com.belbelio.debug.core.targetabstraction.arm.semihosting;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingControl;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.os.semihosting.ISemihostingReturnInfo;
import com.belbelio.debug.os.semihosting.ISemihostingSupport;

import java.util.Set;

public class ARMSemihostingSupport implements ISemihostingSupport
{

	private final IConnection connection;
	private final ARMTargetAbstraction targetAbstraction;
	private final ARMSemihostingCommandFactory commandFactory;
	/**
	 * Set only by connect; null until then.
	 */
	private ISemihostingControl semihostingControl;

	public ARMSemihostingSupport(IConnection connection, ARMTargetAbstraction targetAbstraction)
	{
		this.connection = connection;
		this.targetAbstraction = targetAbstraction;
		this.commandFactory = new ARMSemihostingCommandFactory(connection);
	}

	public void connect() throws DebugException
	{
		// The architecture is queried through the first active execution context.
		IExecutionContext execContext = connection.listActiveExecutionContexts().get(0);
		IArchitecture arch = targetAbstraction.getArchitecture(execContext);

		// ARMv6-M and ARMv7-M share the V7M control.
		if ((arch == ARMArchitectures.ARM_V6M) || (arch == ARMArchitectures.ARM_V7M))
		{
			semihostingControl = new ARMSemihostingControlV7M(connection, targetAbstraction, this);
		}
		else if ((arch == ARMArchitectures.ARM_V6KZ) || (arch == ARMArchitectures.ARM_V7A)
				|| (arch == ARMArchitectures.ARM_V7AV))
		{
			// ARMv6KZ, ARMv7-A and ARMv7-AV share the V6KZ control.
			semihostingControl = new ARMSemihostingControlV6KZ(connection, targetAbstraction, this);
		}
		else
		{
			// Any other architecture, including a null result, falls back to the V4 control.
			semihostingControl = new ARMSemihostingControlV4(connection, targetAbstraction, this);
		}
	}

	@Override
	public ISemihostingReturnInfo getOperationInfo(IExecutionContext execContext, IExecutionStatus event,
			Set<IAddress> trapAddrs) throws DebugException
	{
		return new ARMSemihostingOpInfo(connection, execContext, targetAbstraction, event, trapAddrs,
				commandFactory);
	}

	@Override
	public ISemihostingControl createSemihostingControl(IExecutionContext execContext)
	{
		// The argument is ignored, so every caller gets the same instance.
		return semihostingControl;
	}
}
