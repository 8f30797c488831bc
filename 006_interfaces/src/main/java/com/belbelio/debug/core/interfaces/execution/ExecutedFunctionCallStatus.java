/*
 * Stopped status whose completed-function-call answer is fixed to true, whatever the inherited
 * flag holds.
 */
package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

@DefaultAnnotation(NonNull.class)
public class ExecutedFunctionCallStatus extends StoppedStatus
{
	/**
	 * Package-private, so outside this package an instance is obtained through
	 * ExecutionStatusFactory.createStoppedFunctionCallStatus.
	 */
	ExecutedFunctionCallStatus(IConnection connection, IExecutionContext execContext, @NonNull ILazyableAddress address, List<RegisterSetKey> keys)
	{
		super(connection, execContext, address, keys);
	}

	@Override
	public boolean isStoppedDueToCompletedFunctionCall()
	{
		return true;
	}

	/**
	 * Builds a new instance from only the connection, context, stop address and register set keys;
	 * values set later through setters on this instance are not passed on.
	 */
	@Override
	public IExecutionStatus createCopy() throws DebugException
	{
		return new ExecutedFunctionCallStatus(getConnection(), getExecutionContext(), getStopAddress(), getRegisterSetKeys());
	}
}
