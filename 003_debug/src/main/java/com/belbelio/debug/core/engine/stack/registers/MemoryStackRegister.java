package com.belbelio.debug.core.engine.stack.registers;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;

/**
 * Stack register for registers which are stored at a fixed memory location.
 */
public class MemoryStackRegister extends AbstractAddressStackRegister
{
	/** The address for the register. */
	private final IAddress address;

	/**
	 * The address is fixed at construction; the frame is used only to reach the connection and not
	 * to compute the address.
	 */
	MemoryStackRegister(IRegister baseRegister, IStackFrame stackFrame, IAddress address)
	{
		super(baseRegister, stackFrame);
		this.address = address;
	}

	@Override
	public IAddress registerAddress() throws DebugException
	{
		return address;
	}

	@Override
	public String toString()
	{
		// Name and address are separated by a space, not "=".
		return super.toString() + " " + address; //$NON-NLS-1$
	}
}
