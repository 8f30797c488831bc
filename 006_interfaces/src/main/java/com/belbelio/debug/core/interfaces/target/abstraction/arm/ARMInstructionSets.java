/*
 * Exposes five ARM-family instruction set descriptions as public constants on a subclass of
 * InstructionSets. Each one is built once, when the class is initialised, so every reader of a
 * field gets the same object.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.InstructionSets;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.InstructionSetA64;

/**
 * A64 comes from a different package than the other four sets, yet is published here beside them.
 */
public class ARMInstructionSets extends InstructionSets {
    /**
     * ARM Instruction Set
     */
    public static final IInstructionSet ARM = new InstructionSetARM();
    
    /**
     * Thumb Instruction Set
     */
    public static final IInstructionSet THUMB = new InstructionSetThumb();
    
    /**
     * Thumb 2EE Instruction Set
     */
    public static final IInstructionSet THUMB2EE = new InstructionSetThumb2EE();
    
    /**
     * Aarch64 instruction set
     */
    public static final IInstructionSet A64 = new InstructionSetA64();
    
    /**
     * Jazelle Instruction Set
     */
    public static final IInstructionSet JAZELLE = new InstructionSetJazelle();    
}
