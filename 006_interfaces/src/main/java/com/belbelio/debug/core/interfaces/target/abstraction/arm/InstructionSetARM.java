/*
 * Describes the A32 (ARM) instruction set: every instruction is exactly 4 bytes, and the
 * PC-relative offset is 8.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;

import java.util.Arrays;
import java.util.List;

/**
 * Model for ARM instructions
 */
public class InstructionSetARM implements IInstructionSet {
	
	private static String NAME = "A32";
	/**
	 * getAliases returns this same list to every caller, and Arrays.asList makes it fixed-size.
	 */
	private static List<String> aliases = Arrays.asList(NAME, "ARM");

	InstructionSetARM() {}

	@Override
	public String toString() {
		return NAME;
	}

	@Override
	public int getMaximumInstructionSize() {
		return 4;
	}

	@Override
	public int getMinimumInstructionSize() {
		return 4;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getPCRelativeOffset() {
		// Eight bytes is the length of two 4-byte instructions.
		return 8;
	}
	
	@Override
	public List<String> getAliases() {
		return aliases;
	}
	
	@Override
	public String getDisplayName() {
		return NAME + " (ARM)";
	}
	
}
