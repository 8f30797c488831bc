package com.belbelio.debug.core.interfaces.target.abstraction;

/**
 * InstructionSets class
 *
 * Provides access to single copies of commonly used instruction set instances.
 */
public class InstructionSets {

    /** Instruction set for the case where no instruction set applies (e.g. data) */
    public static final IInstructionSet DATA = new InstructionSetData();

    /** Instruction set for when none is known */
    public static final IInstructionSet UNKNOWN = new InstructionSetUnknown();
}
