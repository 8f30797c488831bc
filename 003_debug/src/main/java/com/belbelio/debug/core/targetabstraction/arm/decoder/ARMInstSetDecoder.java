/*
 * Supplies the ARM-state hooks that BaseARMInstSetDecoder.decode calls. Instructions are fetched
 * as one 32-bit word from code memory, the conditional flag comes from the decoded instruction,
 * and the word before a BX is read the same way. Each decode result is tagged with
 * ARMInstructionSets.ARM unless the instruction might switch instruction set.
 */
package com.belbelio.debug.core.targetabstraction.arm.decoder;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.instructions.IInstructionSetDecoder;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.InstructionDecoder;

public class ARMInstSetDecoder extends BaseARMInstSetDecoder implements IInstructionSetDecoder
{
    
// ========================================================================
// Constructors
// ========================================================================
    
    public ARMInstSetDecoder( IConnection connection, ARMTargetAbstraction targetAbstraction, InstructionDecoder instructionDecoder )
    {
        // Fixes the instruction set to ARM, which decode copies into every InstructionDetails it
        // returns unless the decoded instruction might change set.
        super( connection, targetAbstraction, instructionDecoder, ARMInstructionSets.ARM );
    }

// ========================================================================
// Inherited methods
// ========================================================================
    
    @Override
    protected long getEncodedInstruction( IExecutionContext execContext, IAddress address ) throws DebugException
    {
        return connection.getCodeMemoryAccess().readMemory32( execContext, address );
    }
    
    @Override
    protected boolean determineConditional( Instruction instruction )
    {
        // Unlike the Thumb decoder, ARM takes the decoded instruction's own condition flag instead
        // of treating every instruction as conditional.
        return instruction.isConditional();
    }
    
    @Override
    protected long getMovPrecedingBX(IExecutionContext execContext, IAddress address, long offset) throws DebugException
    {
        // determineBranchType passes the negated instruction size, so for a 4-byte ARM instruction
        // at 0x8004 the offset is -4 and the word at 0x8000 is read.
        return connection.getCodeMemoryAccess().readMemory32( execContext, address.addOffset(offset) );
    }
    
    public IInstructionSet getInstrutionSet()
    {
        return ARMInstructionSets.ARM;
    }
    
}
