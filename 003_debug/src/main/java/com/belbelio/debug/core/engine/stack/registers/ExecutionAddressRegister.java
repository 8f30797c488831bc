/*
 * Presents a frame's program address as the value of a register in that frame. The value is read
 * from stackFrame.getProgramAddress() on every call and converted to a 4-byte big-endian array for
 * a 32-bit register, or 8 bytes otherwise. Writes always throw RegisterException. The register has
 * no memory location, so the address is null and the location is an empty string.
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
 * Stack register for the stack frame execution address.
 */
public class ExecutionAddressRegister extends AbstractStackRegister
{
	/** The stack frame for which the register is associated. */
	private final IStackFrame stackFrame;

	ExecutionAddressRegister(IRegister baseRegister, IStackFrame stackFrame)
	{
		super(baseRegister);
		this.stackFrame = stackFrame;
	}
	
	/**
	 * This is the only register in this package that reports itself as not saved; the value comes
	 * from the frame itself, not from saved storage.
	 */
	public boolean registerIsSaved()
	{
		return false;
	}

	@Override
	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
	{
		if (getSize() == Integer.SIZE)
		{
			// The int cast keeps only the low 32 bits of the program address.
			return ByteArrayConverterBigEndian.getInstance().convertIntToByteArray((int) getValueAsLong(execContext));
		}
		else
		{
			return ByteArrayConverterBigEndian.getInstance().convertLongToByteArray(getValueAsLong(execContext));
		}
	}

	@Override
	public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException
	{
		// The execution context is ignored; only the frame's program address matters.
		return stackFrame.getProgramAddress().getAddress();
	}

	@Override
	public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException
	{
		// Both write forms reject every value, formatting the message with the short register
		// name.
		throw new RegisterException(Messages.CANNOT_WRITE_TO_SAVED_REGISTER.format(getName().getName())); 
	}

	@Override
	public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException
	{
		throw new RegisterException(Messages.CANNOT_WRITE_TO_SAVED_REGISTER.format(getName().getName()));
	}

	@Override
	public String registerLocation() throws DebugException
	{
		// There is no location to describe, so callers get an empty string rather than null.
		return "";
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
		return super.toString() + "=Frame Execution Address"; //$NON-NLS-1$
	}

}
