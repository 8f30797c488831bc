/*
 * Represents a register whose value in a frame is computed rather than stored: the frame's call
 * frame address plus a fixed signed offset. Reads return that sum as a long, or as a big-endian
 * byte array that is 4 bytes for a 32-bit register and 8 bytes otherwise. Writes always fail with
 * RegisterException because there is no storage to update. The address is null, since the value
 * has no memory location.
 */
package com.belbelio.debug.core.engine.stack.registers;

import com.belbelio.bytearray.ByteArrayConverterBigEndian;
import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Stack register for registers whose value is an offset from the call frame
 * address.
 */
public class CFAOffsetValueStackRegister extends AbstractStackRegister
{
	/** The stack frame for which the register is associated. */
	private final IStackFrame stackFrame;

	/** The offset for the register's value. */
	private final long offset;

	/**
	 * The offset is signed and may be negative; it is kept as given.
	 */
	CFAOffsetValueStackRegister(IRegister baseRegister, IStackFrame stackFrame, long offset)
	{
		super(baseRegister);
		this.stackFrame = stackFrame;
		this.offset = offset;
	}

	public boolean registerIsSaved()
	{
		return true;
	}

	@Override
	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
	{
		// Example: size 32, CFA 0x1000 and offset -8 give 0xFF8, then bytes 00 00 0F F8; the int
		// cast keeps only the low 32 bits.
		if (getSize() == Integer.SIZE)
		{
			return ByteArrayConverterBigEndian.getInstance().convertIntToByteArray((int) getValueAsLong(execContext));
		}
		else
		{
			// FIXME: only 32/64 bit machines supported
			return ByteArrayConverterBigEndian.getInstance().convertLongToByteArray(getValueAsLong(execContext));
		}
	}

	@Override
	public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException
	{
		// Recomputed from the frame on each call; the execution context is not used.
		return stackFrame.getCallFrameAddress().addOffset(offset).getAddress();
	}

	@Override
	public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException
	{
		// Writes are refused in both forms, and the message carries the canonical register name.
		throw new RegisterException(Messages.CANNOT_WRITE_TO_SAVED_REGISTER.format(getName().getCanonicalName()));
	}

	@Override
	public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException
	{
		throw new RegisterException(Messages.CANNOT_WRITE_TO_SAVED_REGISTER.format(getName().getCanonicalName()));
	}

	@Override
	public String registerLocation() throws DebugException
	{
		// The plus sign is added only for offsets of zero or more, because negative numbers
		// already print their minus: -16 gives "CFA value-16" and 0 gives "CFA value+0".
		return "CFA value" + (offset >= 0 ? "+" : "") + offset; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public IAddress registerAddress() throws DebugException
	{
		// Not a memory location, so no address
		return null;
	}

	@Override
	public String toString()
	{
		// Same offset formatting as registerLocation, prefixed with the register's short name.
		return getName().getName() + "=CFA value" + (offset >= 0 ? "+" : "") + offset; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
