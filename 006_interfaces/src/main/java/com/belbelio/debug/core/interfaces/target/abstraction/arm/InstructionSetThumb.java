/*
 * Describes the T32 (Thumb) instruction set, whose instructions are 2 or 4 bytes long and whose
 * PC-relative offset is 4.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;

import java.util.Arrays;
import java.util.List;

/**
 * Model for Thumb instructions
 */
public class InstructionSetThumb implements IInstructionSet {

	private static String NAME = "T32";
	/**
	 * InstructionSetThumb2EE declares its own NAME and alias list, so these values apply only to
	 * this class.
	 */
	private static List<String> aliases = Arrays.asList(NAME, "Thumb");

	InstructionSetThumb() {}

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
		return 2;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getPCRelativeOffset() {
		// Four bytes is the length of two minimum-size 2-byte instructions.
		return 4;
	}

	@Override
	public List<String> getAliases() {
		return aliases;
	}
	
	@Override
	public String getDisplayName() {
		return NAME + " (Thumb)";
	}
}
