package com.belbelio.debug.core.targetabstraction.arm.elf.dwarf;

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
 * The purpose of this class is to provide a IStackExpression implementation, that handles
 * the determination of the return address for ARM, clearing the Thumb bit of the
 * return address register value.
 */
public class ARMDwarfReturnAddressExpression implements IStackExpression
{
    /**
     * All three fields are set once, and each frame needs its own instance because the rules are
     * per frame.
     */
    private final IRegister             register;
    private final IStackFrame           previousFrame;
    private final IStackFrameRegisterRules  registerRules;

    /**
     * Construct an instance of this class.  One instance of this class is required for
     * each stack frame, with each stack frame maintaining it's own register rules.
     * @param previousFrame  the previous frame whose program address space and connection are used.
     * @param registerRules  the IStackFrameRegisterRules instance associated with the current stack frame
     * @param register  the register that holds the return address.
     */
    public ARMDwarfReturnAddressExpression(IStackFrame previousFrame, IStackFrameRegisterRules registerRules, IRegister register)
    {
        this.previousFrame = previousFrame;
        this.registerRules = registerRules;
        this.register = register;
    }

    @Override
    public IAddress evaluate(ISymbolContext symbolContext) throws DebugException
    {
        // Bit 0 of an ARM return address marks Thumb state and is not part of the address. For
        // example, 0x00008001 becomes 0x00008000.
        try
        {
            // The value is read through this frame's unwinding rules by name, not directly from
            // the target.
            IStackRegister stackRegister = registerRules.findRegister(register.getName());

            // When the rules hold no entry for the register, the result is null rather than an
            // exception.
            if (stackRegister == null)
            {
                return null;
            }

            // Clear the Thumb bit
            long value = stackRegister.getValueAsLong(symbolContext.getExecutionContext()) & ~1;

            // Use the address space of the previous frame's program address.
            IAddressSpace addressSpace = previousFrame.getProgramAddress().getAddressSpace();

            // Create and return an address instance for the return address.
            return previousFrame.getSymbolContext().getConnection().getAddressFactory().createAddress(addressSpace, value);
        }
        catch (DebugException ex)
        {
            // Every DebugException is rethrown with a return-address message, with the original
            // kept as the cause.
            throw new DebugException(Messages.UNABLE_TO_DETERMINE_RETURN_ADDRESS, ex);
        }
    }
}
