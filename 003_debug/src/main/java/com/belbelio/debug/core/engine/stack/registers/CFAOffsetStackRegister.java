package com.belbelio.debug.core.engine.stack.registers;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;

/**
 * Stack register for registers which are stored at an offset from the call
 * frame address.
 */
public class CFAOffsetStackRegister extends AbstractAddressStackRegister
{
	/** The offset for the register's address. */
	private final long offset;

	CFAOffsetStackRegister(IRegister baseRegister, IStackFrame stackFrame, long offset)
	{
		super(baseRegister, stackFrame);
		this.offset = offset;
	}

	@Override
	public IAddress registerAddress() throws DebugException
	{
		// The address is recomputed from the frame's call frame address on every call; nothing is
		// cached here.
		IAddress address = getStackFrame().getCallFrameAddress();
		return address.addOffset(offset);
	}

	@Override
	public String toString()
	{
		// A negative offset already prints its minus sign: -8 gives "=CFA-8", and 16 gives
		// "=CFA+16".
		if (offset < 0)
		{
			return super.toString() + "=CFA" + offset; //$NON-NLS-1$
		}
		return super.toString() + "=CFA+" + offset; //$NON-NLS-1$
	}
}
