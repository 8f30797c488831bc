package com.belbelio.debug.core.interfaces.instructions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;

/**
 * Interface for interacting with an instruction' details
 * 
 */
public interface IInstructionDetails {

	/**
	 * Enumeration of all the different branch types that may occur
	 * 
	 */
	enum BranchType {
		/**
		 * No branch. For this case getDestinationAddress returns null.
		 */
		NONE,
		/**
		 * A call-type branch, kept apart from JUMP so callers can treat calls and plain jumps
		 * differently.
		 */
		CALL,
		/**
		 * Any other branch. Whether it may not be taken is reported separately by isConditional,
		 * so JUMP alone does not mean the jump always happens.
		 */
		JUMP
	}

	/**
	 * Gets the type of branch the instruction does, if any.
	 * 
	 * @return the type of branch that will happen
	 */
	BranchType getBranchType();

	/**
	 * Gets the destination address of the instruction, if it is a branch. If there is no
	 * branch, this will return null.
	 * 
	 * @return the destination address of a branch
	 */
	IAddress getDestinationAddress();

	/**
	 * Whether the branch within this instruction is conditional, such that the branch may
	 * or may not actually get taken, based on the state of the program. This makes sense
	 * only for architectures with predication features or architectures that implements
	 * conditional branch instructions. This does not apply to other branching
	 * functionality such as for example the cbnz (compare, branch on non-zero) on Thumb, which
	 * only evaluates the condition, but doesn't store it as predication does. For such specific
	 * instructions {@link #getDestinationAddress()} does return an address, but this method will
	 * return false.
	 * 
	 * @return true if the branch is conditional, false otherwise.
	 */
	boolean isConditional();

	/**
	 * Gets the size of the instruction.
	 * 
	 * @return the instruction size, in bytes
	 */
	int getSize();

	/**
	 * Gets the instruction set of the destination address. This will return null for anything that is
	 * not a branch instruction or doesn't reference a specific instruction element. In the case of a
	 * branch, the instruction set of the destination address will be returned.
	 * 
	 * @return the destination instruction set
	 */
	IInstructionSet getDestinationInstructionSet();
}
