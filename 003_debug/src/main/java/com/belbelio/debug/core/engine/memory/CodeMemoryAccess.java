package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

@SuppressWarnings("nls")
public class CodeMemoryAccess extends MemoryAccess implements ICodeMemoryAccess {

	/**
	 * Constructs a new CodeMemoryAccess used to access code memory, using the
	 * code byte order of the target.
	 * 
	 * @param connection
	 *            the connection to the target.
	 * @throws DebugException
	 *             if the underlying memory access cannot be created.
	 */
	public CodeMemoryAccess(IConnectionPrivateImplementation connection) throws DebugException {
		super(connection);
	}

	@Override
	public IInstructionSet getInstructionSet(IExecutionContext execContext, IAddress address)
			throws DebugException {
		// The instruction set is resolved for this context and address on every call.
		return connection.getTargetAbstraction().determineInstructionSet(execContext, address, true);
	}

	/**
	 * Uses the code byte order instead of the data order. Every multi-byte read, write and fill
	 * inherited from BaseMemoryAccess therefore follows that order.
	 */
	@Override
	protected boolean isBigEndian(IExecutionContext execContext, IAddress address) throws DebugException {
		return connection.getMemoryContext().getMemoryByteOrder(execContext, address).isBigEndianCode();
	}

	
}
