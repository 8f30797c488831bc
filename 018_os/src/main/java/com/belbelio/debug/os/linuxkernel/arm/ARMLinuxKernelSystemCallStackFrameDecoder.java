/*
 * Builds the caller's stack frame for ARM Linux kernel code returning from a system call, with
 * each register of that frame read from memory rather than unwound. getFrame rounds the previous
 * frame's call frame address up to an 8 KB boundary and registers a memory rule for each of
 * seventeen registers (R0 to R12, SP, LR, PC, CPSR) at fixed 4-byte steps below that boundary.
 * getBaseRegister resolves every register name through the connection's register context for the
 * previous frame's execution context. The PC register also seeds the return address expression.
 */
package com.belbelio.debug.os.linuxkernel.arm;

import com.belbelio.debug.core.engine.stack.StackFrame;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.stack.IStackExpression;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.stack.ARMReturnAddressExpression;

/**
 * A stack frame decoder specifically for ARM Linux kernel system calls. 
 */

public class ARMLinuxKernelSystemCallStackFrameDecoder implements
        IStackFrameDecoder {


    /**
     * Only rules are recorded in the new frame; no target memory is read here. A DebugException
     * from the symbol context or from any register lookup propagates to the caller.
     */
    @Override
    public IStackFrame getFrame(IStackFrame previousFrame) throws DebugException {
        
        // Created from previousFrame; its rules object is filled in below, and the frame is then
        // returned.
        final StackFrame stackFrame = new StackFrame(previousFrame);
        
        // For a CFA of 0x1234, 0x1234 & 8191 is 4660, so 3532 is added and the top is 0x2000. A
        // CFA already on a boundary, such as 0x2000, gives 0 from the mask, so a full 8192 is
        // added and the top is 0x4000.
        final IAddress cfaAddress = previousFrame.getCallFrameAddress();
        // Round up to the top of the 8KB block holding the call frame address
        IAddress topOfStack = cfaAddress.addOffset(8192l - (cfaAddress.getAddress() & 8191l));
        
        
        // Register lookups go through this connection and execution context, both taken from the
        // previous frame, so every register comes from the same target context.
        final IConnection connection = previousFrame.getSymbolContext().getConnection();
        final IExecutionContext execContext = previousFrame.getExecutionContext();

        // The registers are read from fixed offsets below the top of the stack
        final IStackFrameRegisterRules rules = stackFrame.getStackFrameRegisterRules();
        // Offsets step down by 4, from CPSR at top-16 to R0 at top-80, so the seventeen words span
        // top-80 up to top-12. Changing one offset changes where that register is read from, and
        // it may then overlap a neighbour.
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.CPSR),
                stackFrame, topOfStack.addOffset(-16l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.PC),
                stackFrame, topOfStack.addOffset(-20l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.LR),
                stackFrame, topOfStack.addOffset(-24l));
        // SP gets a memory rule at top-28 like the others. The call frame address set below is
        // expressed through this same SP register with offset 0.
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.SP),
                stackFrame, topOfStack.addOffset(-28l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R12),
                stackFrame, topOfStack.addOffset(-32l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R11),
                stackFrame, topOfStack.addOffset(-36l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R10),
                stackFrame, topOfStack.addOffset(-40l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R9),
                stackFrame, topOfStack.addOffset(-44l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R8),
                stackFrame, topOfStack.addOffset(-48l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R7),
                stackFrame, topOfStack.addOffset(-52l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R6),
                stackFrame, topOfStack.addOffset(-56l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R5),
                stackFrame, topOfStack.addOffset(-60l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R4),
                stackFrame, topOfStack.addOffset(-64l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R3),
                stackFrame, topOfStack.addOffset(-68l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R2),
                stackFrame, topOfStack.addOffset(-72l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R1),
                stackFrame, topOfStack.addOffset(-76l));
        rules.setMemoryRegister(
                getBaseRegister(connection, execContext, ARMRegisterNames.R0),
                stackFrame, topOfStack.addOffset(-80l));
        
        // Set the CFA based on the current SP Register
        
        rules.setCallFrameAddress(
                getBaseRegister(connection, execContext,
                        ARMRegisterNames.SP), 0);
                
        //Set the return address of the current stack frame expression 
        IStackExpression returnExpression = new ARMReturnAddressExpression(previousFrame,
                stackFrame.getStackFrameRegisterRules(), getBaseRegister(connection, execContext, ARMRegisterNames.PC));
        // The expression gets the same rules object, which now holds the PC rule at top-20, along
        // with the PC register itself.
        rules.setReturnAddressExpression(returnExpression);
        return stackFrame;
    }

    /**
     * The name's canonical string is parsed back through ARMRegisterNames.fromString, and the
     * result is looked up in the register context that the connection returns for execContext.
     * Each getFrame call makes nineteen of these lookups: seventeen rules, the CFA and the return
     * address.
     */
    private IRegister getBaseRegister(IConnection connection, IExecutionContext execContext, IRegisterName registerName)
            throws RegisterNotFoundException, FeatureNotSupportedException, DebugException {
        IRegisterName cannonicalName = ARMRegisterNames.fromString(registerName.getCanonicalName());
        return connection.getRegisterContext(execContext).findRegister(cannonicalName);
    }

   
    
}
