/*
 * Immutable result of decoding one instruction: its size, branch type, whether it is conditional,
 * and its destination address and instruction set, all fixed at construction. countRange in the
 * decoder uses the size to step from one instruction to the next.
 */
package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDetails;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;

public class InstructionDetails implements IInstructionDetails {

    private final int size;

    private final BranchType branchType;

    private final boolean conditional;

    private final IAddress destinationAddress;

    private final IInstructionSet destinationInstructionSet;

    /**
     * The instSet argument is what getDestinationInstructionSet returns, and the address argument
     * is not stored.
     */
    public InstructionDetails(IAddress address, IInstructionSet instSet, int size, BranchType branchType, boolean conditional,
        IAddress destinationAddress) {
        this.conditional = conditional;
        this.branchType = branchType;
        this.size = size;
        this.destinationAddress = destinationAddress;
        this.destinationInstructionSet = instSet;
    }

    @Override
    public BranchType getBranchType() {
        return branchType;
    }

    @Override
    public IAddress getDestinationAddress() {
        return destinationAddress;
    }

    @Override
    public IInstructionSet getDestinationInstructionSet() {
        return destinationInstructionSet;
    }

    @Override
    public int getSize() {
        // Used as an address offset when stepping through instructions, so it must be positive for
        // that loop to advance.
        return size;
    }

    @Override
    public boolean isConditional() {
        return conditional;
    }

}
