/*
 * Behaves as the ARM target abstraction, except that memory byte order is the value given at
 * construction for every address and execution context.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;

public class DummyTargetAbstraction extends ARMTargetAbstraction {

	private final ByteOrder bo;

	public DummyTargetAbstraction(IConnection conn, ByteOrder bo) throws DebugException {
		super(conn);
		this.bo = bo;
	}

	@Override
	public ByteOrder getMemoryByteOrder(IExecutionContext execContext, IAddress address) throws DebugException {
		return bo;
	}
}
