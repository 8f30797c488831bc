/*
 * Supplies the Thumb-state hooks for BaseARMInstSetDecoder.decode. Code is read as halfwords and
 * packed into a 32-bit value with the first halfword in the upper 16 bits, and every instruction
 * is reported as conditional. The three-argument constructor selects THUMB, while the
 * four-argument one lets subclasses such as Thumb2EEInstSetDecoder reuse the same fetch logic
 * under another instruction set.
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

public class ThumbInstSetDecoder extends BaseARMInstSetDecoder implements IInstructionSetDecoder
{

// ========================================================================
// Constructors
// ========================================================================
    
    public ThumbInstSetDecoder( IConnection connection, ARMTargetAbstraction targetAbstraction, InstructionDecoder instructionDecoder )
    {
        this( connection, targetAbstraction, instructionDecoder, ARMInstructionSets.THUMB );
    }
    
    public ThumbInstSetDecoder( IConnection connection, ARMTargetAbstraction targetAbstraction, InstructionDecoder instructionDecoder, IInstructionSet instSet )
    {
        super( connection, targetAbstraction, instructionDecoder, instSet );
    }

// ========================================================================
// Inherited methods
// ========================================================================
    
    @Override
    protected long getEncodedInstruction( IExecutionContext execContext, IAddress address ) throws DebugException
    {
        // Two halfword reads are combined so one value serves both 16- and 32-bit encodings; with
        // 0x1234 at address and 0x5678 at address+2 the result is 0x12345678, the first halfword
        // always in the top half.
        long encodedInstruction = connection.getCodeMemoryAccess().readMemory16( execContext, address ) << 16;
        encodedInstruction |= connection.getCodeMemoryAccess().readMemory16( execContext, address.addOffset( 2 ) );
        return encodedInstruction;
    }
    
    @Override
    protected boolean determineConditional( Instruction instruction )
    {
        // Thumb instructions are always treated as conditional
        return true;
    }
    
    /**
     * The preceding halfword is placed in the upper 16 bits with zeros below, matching the layout
     * getEncodedInstruction produces; for a 2-byte BX at 0x1002 the offset is -2 and the halfword
     * at 0x1000 is read.
     */
    @Override
    protected long getMovPrecedingBX(IExecutionContext execContext, IAddress address, long offset) throws DebugException
    {
        return connection.getCodeMemoryAccess().readMemory16( execContext, address.addOffset(offset) ) << 16;
    }
    
// ========================================================================
// Methods
// ========================================================================
    
    public IInstructionSet getInstrutionSet()
    {
        return ARMInstructionSets.THUMB;
    }

}
