/*
 * Reads and writes a register value kept in target memory at the address a subclass returns from
 * registerAddress(). It reaches memory through the connection obtained from the stack frame's
 * symbol context. Byte-array access moves (size + 7) / 8 bytes and passes the buffer through
 * ByteManipulator.reverseEndian when memory at that address is little-endian. Long access uses a
 * 32-bit memory access when the register is exactly 32 bits wide, and a 64-bit access for every
 * other size. Read failures are rethrown as RegisterException naming the register and address,
 * while write failures propagate as thrown.
 */
package com.belbelio.debug.core.engine.stack.registers;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

/**
 * Stack register for registers which are stored in memory at the address
 * given by {@link #registerAddress()}.
 */
public abstract class AbstractAddressStackRegister extends AbstractStackRegister
{
	/** The stack frame for which the register is associated. */
	private final IStackFrame stackFrame;

	/**
	 * Package-private, so only classes in this package create these; the frame supplies both the
	 * connection and, for subclasses, the frame data used to compute the address.
	 */
	AbstractAddressStackRegister(IRegister baseRegister, IStackFrame stackFrame)
	{
		super(baseRegister);
		this.stackFrame = stackFrame;
	}

	/**
	 * The value lives in memory saved for this frame, so the register always counts as saved.
	 */
	public boolean registerIsSaved()
	{
		return true;
	}

	@Override
	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
	{
		IAddress address = registerAddress();

		try
		{
			// The bit size is rounded up to whole bytes: 32 bits gives 39 / 8 = 4 bytes, 12 bits
			// gives 19 / 8 = 2 bytes.
			byte[] data = getConnection().getDataMemoryAccess().readMemory(execContext, address,
					(getSize() + 7) / Byte.SIZE);

			// Byte order is queried for the same address that was read, so each location can have
			// its own ordering.
			ByteOrder byteOrder = getConnection().getMemoryContext().getMemoryByteOrder(execContext, address);
			if (byteOrder == ByteOrder.LE)
			{
				ByteManipulator.reverseEndian((getSize() + 7) / Byte.SIZE, data);
			}

			return data;
		}
		catch (DebugException ex)
		{
			// Only DebugException from the memory calls is wrapped; a DebugException thrown by
			// registerAddress() above the try escapes unwrapped.
			throw new RegisterException(
					Messages.UNABLE_TO_READ_SAVED_REGISTER.format(getName().getCanonicalName(), address), ex);
		}
	}

	@Override
	public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException
	{
		IAddress address = registerAddress();

		try
		{
			long value;
			
			// Only an exact 32-bit size selects readMemory32; every other size, 64 or not, takes
			// the 64-bit read.
			if (getSize() == Integer.SIZE)
			{
				value = getConnection().getDataMemoryAccess().readMemory32(execContext, address);
			}
			else
			{
				value = getConnection().getDataMemoryAccess().readMemory64(execContext, address);
			}

			return value;
		}
		catch (DebugException ex)
		{
			throw new RegisterException(
					Messages.UNABLE_TO_READ_SAVED_REGISTER.format(getName().getCanonicalName(), address), ex);
		}
	}

	@Override
	public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException
	{
		IAddress address = registerAddress();

		// The copy keeps the byte reversal below from altering the caller's array.
		byte[] data = value.clone();

		ByteOrder byteOrder = getConnection().getMemoryContext().getMemoryByteOrder(execContext, address);
		if (byteOrder == ByteOrder.LE)
		{
			ByteManipulator.reverseEndian((getSize() + 7) / Byte.SIZE, data);
		}
		
		// There is no try/catch here, so a failed write surfaces as DebugException rather than the
		// RegisterException thrown by getValue.
		getConnection().getDataMemoryAccess().writeMemory(execContext, address, data);
	}

	@Override
	public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException
	{
		IAddress address = registerAddress();
		
		// Same width rule as getValueAsLong: exactly 32 bits writes 32 bits, anything else writes
		// 64.
		if (getSize() == Integer.SIZE)
		{
			getConnection().getDataMemoryAccess().writeMemory32(execContext, address, value);
		}
		else
		{
			getConnection().getDataMemoryAccess().writeMemory64(execContext, address, value);
		}
	}

	@Override
	public String registerLocation() throws DebugException
	{
		// Evaluated on every call, so for a CFA-relative subclass it reflects the frame's current
		// call frame address.
		return registerAddress().toString();
	}

	protected IStackFrame getStackFrame()
	{
		return stackFrame;
	}
	
	/**
	 * Looked up on each use rather than cached, so it follows whatever connection the symbol
	 * context returns at the time.
	 */
	private IConnection getConnection()
	{
		return stackFrame.getSymbolContext().getConnection();
	}
}
