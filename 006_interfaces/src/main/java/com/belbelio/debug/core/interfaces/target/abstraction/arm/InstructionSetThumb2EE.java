/*
 * Describes Thumb2EE, which inherits Thumb's 2-to-4-byte sizes and PC offset of 4 and overrides
 * only its names and aliases.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;

import java.util.Arrays;
import java.util.List;

/**
 * Model for Thumb2EE instructions
 */
public class InstructionSetThumb2EE extends InstructionSetThumb implements IInstructionSet {
	/**
	 * Hides InstructionSetThumb.NAME. Each parent method that reads NAME is overridden here, so
	 * none of them returns T32.
	 */
	private static String NAME = "T322EE";
	private static List<String> aliases2EE = Arrays.asList(NAME, "Thumb2EE");
	
	@Override
	public String toString() {
		return NAME;
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public List<String> getAliases() {
		return aliases2EE;
	}
	
	@Override
	public String getDisplayName() {
		return NAME + " (Thumb2EE)";
	}

}
