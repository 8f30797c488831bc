package com.belbelio.debug.core.targetabstraction.oban.elf.dwarf;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.stack.IStackExpression;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

/**
 * Builds a caller's return address from the saved value of one register, using the given frame's
 * unwind rules.
 */
public class ObanDwarfReturnAddressExpression implements IStackExpression
{
    private final IStackFrame previousFrame;
    private final IStackFrameRegisterRules registerRules;
    private final IRegister register;

    public ObanDwarfReturnAddressExpression(IStackFrame previousFrame, IStackFrameRegisterRules registerRules, IRegister register)
    {
        this.previousFrame = previousFrame;
        this.registerRules = registerRules;
        this.register = register;
    }

    @Override
    public IAddress evaluate(ISymbolContext symbolContext) throws DebugException
    {
        // Determine the location of the register we need
        IStackRegister returnRegister = registerRules.findRegister(register.getName());
        // The frame has no rule for this register, so null is returned instead of throwing.
        if (returnRegister == null)
        {
            return null;
        }

        // Read the value of the register; it is not validated here
        long value = returnRegister.getValueAsLong(symbolContext.getExecutionContext());

        // Use the previous frame's address space for the return address as well
        IAddressSpace addressSpace = previousFrame.getProgramAddress().getAddressSpace();

        // Use the previous frame to create the new address
        return previousFrame.getSymbolContext().getConnection().getAddressFactory().createAddress(addressSpace, value);
    }
}
