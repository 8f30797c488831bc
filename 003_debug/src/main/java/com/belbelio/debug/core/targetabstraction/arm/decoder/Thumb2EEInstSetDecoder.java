/*
 * Decodes ThumbEE code exactly as ThumbInstSetDecoder does, with halfword fetches and every
 * instruction treated as conditional, differing only in the instruction set it decodes with and
 * reports.
 */
package com.belbelio.debug.core.targetabstraction.arm.decoder;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.instructions.IInstructionSetDecoder;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.icodec.InstructionDecoder;

public class Thumb2EEInstSetDecoder extends ThumbInstSetDecoder implements IInstructionSetDecoder
{

// ========================================================================
// Constructors
// ========================================================================
    
    public Thumb2EEInstSetDecoder( IConnection connection, ARMTargetAbstraction targetAbstraction, InstructionDecoder instructionDecoder )
    {
        // Uses ThumbInstSetDecoder's four-argument constructor so the base class decodes with, and
        // tags results as, THUMB2EE instead of THUMB.
        super( connection, targetAbstraction, instructionDecoder, ARMInstructionSets.THUMB2EE );
    }

// ========================================================================
// Inherited methods
// ========================================================================
    
    @Override
    public IInstructionSet getInstrutionSet()
    {
        // Overrides the Thumb value so callers asking this decoder get THUMB2EE.
        return ARMInstructionSets.THUMB2EE;
    }

}
