/*
 * Describes the A64 instruction set through IInstructionSet: every instruction is a fixed four
 * bytes, the PC-relative offset is zero, and the single string NAME serves as name, display name,
 * only alias and string form.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.oban;

import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;

import java.util.Collections;
import java.util.List;

public class InstructionSetA64 implements IInstructionSet {

	/** name of this instruction set */
	private static String NAME = "A64";

	/** immutable list of aliases */
	private static List<String> aliases = Collections.singletonList(NAME);

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet#getAliases()
	 */
	@Override
	public List<String> getAliases() {
		// The shared list is built from NAME once, when the class loads, and
		// Collections.singletonList cannot be modified by callers.
		return aliases;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet#getMaximumInstructionSize()
	 */
	@Override
	public int getMaximumInstructionSize() {
		// Maximum and minimum sizes are both 4, so instruction length never varies.
		return 4;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet#getMinimumInstructionSize()
	 */
	@Override
	public int getMinimumInstructionSize() {
		return 4;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet#getName()
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet#getPCRelativeOffset()
	 */
	@Override
	public int getPCRelativeOffset() {
		// Zero offset: no adjustment is applied relative to the PC.
		return 0;
	}

	@Override
	public String toString() {
		// Matches getName, so logs show the same text.
		return NAME;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return NAME;
	}

}
