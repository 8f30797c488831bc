/*
 * Yields a caller's return address for a stack frame by reading a named register through the
 * frame's register rules and turning its value into an address in the previous frame's program
 * address space.
 */
package com.belbelio.debug.core.targetabstraction.arm.stack;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.stack.IStackExpression;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.targetabstraction.Messages;

/**
 * This class provides an IStackExpression expression from a vanilla processor return address
 * register
 */
public class ARMReturnAddressExpression implements IStackExpression
{

	private final IStackFrameRegisterRules registerRules;
	private final IStackFrame previousFrame;
	private final IRegister register;

	public ARMReturnAddressExpression(IStackFrame previousFrame, IStackFrameRegisterRules registerRules, IRegister register)
	{
		this.previousFrame = previousFrame;
		this.registerRules = registerRules;
		this.register = register;
	}

	@Override
	public IAddress evaluate(ISymbolContext symbolContext) throws DebugException
	{
		try
		{
			// No rule for the register means no return address, so null is returned rather than an
			// error.
			IStackRegister returnRegister = registerRules.findRegister(register.getName());
			if (returnRegister == null)
			{
				return null;
			}
			// Mask out the thumb bit.
			long value = returnRegister.getValueAsLong(symbolContext.getExecutionContext()) & 0xfffffffe;

			// Only bit 0 is cleared above, because the int mask widens to a long with its upper
			// bits set; for example 0x80001235 becomes 0x80001234. The new address uses the
			// previous frame's address space.
			IAddressSpace addressSpace = previousFrame.getProgramAddress().getAddressSpace();

			return previousFrame.getSymbolContext().getConnection().getAddressFactory().createAddress(addressSpace,
					value);
		}
		catch (DebugException ex)
		{
			// A failure in the lookup or in address creation is rewrapped with a return-address
			// message, and the cause is kept.
			throw new DebugException(Messages.UNABLE_TO_DETERMINE_RETURN_ADDRESS, ex);
		}
	}
}
