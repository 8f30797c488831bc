/*
 * Describes the Jazelle instruction set: each instruction is exactly 1 byte, no PC-relative offset
 * is added, and the only alias is its name.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;

import java.util.Collections;
import java.util.List;

/**
 * Model for Jazelle instructions
 */
public class InstructionSetJazelle implements IInstructionSet {

	private static String NAME = "Jazelle";
	/**
	 * Collections.singletonList is immutable, so callers of getAliases cannot change this list.
	 */
	private static List<String> aliases = Collections.singletonList(NAME);

	InstructionSetJazelle() {}

	@Override
	public String toString() {
		return NAME;
	}

	@Override
	public int getMaximumInstructionSize() {
		return 1;
	}

	@Override
	public int getMinimumInstructionSize() {
		return 1;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getPCRelativeOffset() {
		// A32 uses an offset of 8 and T32 uses 4, but nothing is added here.
		return 0;
	}

	@Override
	public List<String> getAliases() {
		return aliases;
	}
	
	@Override
	public String getDisplayName() {
		return NAME;
	}
}
