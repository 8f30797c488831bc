package com.belbelio.debug.core.targetabstraction.arm.elf.dwarf;

import com.belbelio.debug.core.engine.stack.registers.StackFrameRegisterRules;
import com.belbelio.debug.core.imagereader.nelf.ELFFile;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfParser;
import com.belbelio.debug.core.imagereader.nelf.dwarf.IArchtitecturalDwarfRegisterNameProvider;
import com.belbelio.debug.core.imagereader.nelf.dwarf.stack.DwarfCommonInformationEntry;
import com.belbelio.debug.core.imagereader.nelf.dwarf.stack.DwarfUnfoundRegister;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.stack.IStackExpression;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.IOException;

/**
 * The purpose of this class is to provide ARM specific initial register rules and handling
 * for determining the return address of a stack frame.
 */
public class ARMDwarfParser extends DwarfParser
{
    /**
     * Construct an instance of this class.
     * @param imageReader  the ELF file to parse.
     * @param parsePC  the base address passed on to the Dwarf parser.
     * @throws DebugException
     * @throws IOException
     */
    public ARMDwarfParser(ELFFile imageReader, IAddress parsePC) throws DebugException, IOException
    {
        // The ARM provider maps the DWARF register numbers found in the image's frame information
        // to ARM register names.
        super(imageReader, parsePC, new ARMDwarfRegisterProvider());
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfParser#getInitialRegisterRules(com.belbelio.debug.core.interfaces.stack.IStackFrame, com.belbelio.debug.core.imagereader.nelf.dwarf.stack.DwarfCommonInformationEntry, com.belbelio.debug.core.imagereader.nelf.dwarf.IArchtitecturalDwarfRegisterNameProvider)
     */
    @Override
    public IStackFrameRegisterRules getInitialRegisterRules(IStackFrame stackFrame, DwarfCommonInformationEntry cie, IArchtitecturalDwarfRegisterNameProvider archRegProvider) throws DebugException
    {
        // The rules are built against the previous frame, and its connection and execution context
        // are used for every register lookup below.
        IStackFrame previousFrame = stackFrame.getPreviousStackFrame();
        IConnection connection = previousFrame.getSymbolContext().getConnection();
        IExecutionContext context = previousFrame.getExecutionContext();
        IStackFrameRegisterRules rules = new StackFrameRegisterRules(previousFrame);

        // R0-R3 start out undefined, because a callee need not preserve the argument and scratch
        // registers under the ARM procedure call standard.
        rules.setUndefinedRegister(getBaseRegister(connection, context, ARMRegisterNames.R0));
        rules.setUndefinedRegister(getBaseRegister(connection, context, ARMRegisterNames.R1));
        rules.setUndefinedRegister(getBaseRegister(connection, context, ARMRegisterNames.R2));
        rules.setUndefinedRegister(getBaseRegister(connection, context, ARMRegisterNames.R3));
        // R4-R12 and R14 default to the value they hold in the previous frame until frame
        // instructions give another rule.
        rules.setSameValueRegister(getBaseRegister(connection, context, ARMRegisterNames.R4), previousFrame);
        rules.setSameValueRegister(getBaseRegister(connection, context, ARMRegisterNames.R5), previousFrame);
        rules.setSameValueRegister(getBaseRegister(connection, context, ARMRegisterNames.R6), previousFrame);
        rules.setSameValueRegister(getBaseRegister(connection, context, ARMRegisterNames.R7), previousFrame);
        rules.setSameValueRegister(getBaseRegister(connection, context, ARMRegisterNames.R8), previousFrame);
        rules.setSameValueRegister(getBaseRegister(connection, context, ARMRegisterNames.R9), previousFrame);
        rules.setSameValueRegister(getBaseRegister(connection, context, ARMRegisterNames.R10), previousFrame);
        rules.setSameValueRegister(getBaseRegister(connection, context, ARMRegisterNames.R11), previousFrame);
        rules.setSameValueRegister(getBaseRegister(connection, context, ARMRegisterNames.R12), previousFrame);
        // The stack pointer is recovered as the call frame address plus 0, so it equals the call
        // frame address itself.
        rules.setCFAOffsetValueRegister(getBaseRegister(connection, context, ARMRegisterNames.R13), stackFrame, 0);
        rules.setSameValueRegister(getBaseRegister(connection, context, ARMRegisterNames.R14), previousFrame);
        // The program counter comes from the execution address of the frame being unwound, not
        // from a saved slot.
        rules.setExecutionAddressRegister(getBaseRegister(connection, context, ARMRegisterNames.R15), stackFrame);
        // The initial call frame address is R13 plus 0; frame instructions may later move it.
        rules.setCallFrameAddress(getBaseRegister(connection, context, ARMRegisterNames.R13), 0);

        // Set up the return address expression.
        IStackExpression expression = new ARMDwarfReturnAddressExpression(previousFrame, rules, getBaseRegister(connection, context, archRegProvider, cie.getReturnAddressRegister()));
        // The CIE supplies the return address register number, which archRegProvider maps to a
        // name; the expression then clears the Thumb bit of that register's value.
        rules.setReturnAddressExpression(expression);
        return rules;
    }


    /**
     * Get the base register for a specific Dwarf register ID.
     * @param connection  the connection.
     * @param context  the execution context.
     * @param provider  the provider used to map the Dwarf register ID to a register name.
     * @param registerId  the Dwarf register ID.
     * @return the resultant IRegister instance for the specified Dwarf register ID.
     * @throws RegisterNotFoundException
     * @throws FeatureNotSupportedException
     * @throws DebugException
     */
    private IRegister getBaseRegister(IConnection connection, IExecutionContext context, IArchtitecturalDwarfRegisterNameProvider provider, long registerId)
                    throws RegisterNotFoundException, FeatureNotSupportedException, DebugException
    {
        // The lookup goes through the given provider, so its table decides which name a number
        // resolves to.
        IRegisterName name = provider.lookupName(registerId);
        return getBaseRegister(connection, context, name);
    }

    /**
     * Get the base register from the architectural specific register name.
     * @param connection  the connection.
     * @param context  the execution context.
     * @param registerName  the architectural specific register name.
     * @return the resultant IRegister instance, or a DwarfUnfoundRegister if the register is not found.
     * @throws RegisterNotFoundException
     * @throws FeatureNotSupportedException
     * @throws DebugException
     */
    private IRegister getBaseRegister(IConnection connection, IExecutionContext context, IRegisterName registerName) throws RegisterNotFoundException, FeatureNotSupportedException,
                    DebugException
    {
        IRegisterName name;
        try
        {
            // Going through the canonical name turns any provider name into an ARMRegisterNames
            // constant before the target register context is searched.
            name = ARMRegisterNames.fromString(registerName.getCanonicalName());
            return connection.getRegisterContext(context).findRegister(name);
        }
        catch (RegisterNotFoundException ex)
        {
            // A RegisterNotFoundException from either call yields a placeholder under the original
            // name, so building the rules goes on. Other exceptions still propagate.
            return new DwarfUnfoundRegister(registerName.getName());
        }
    }
}
