package com.belbelio.debug.core.targetabstraction.oban.decoder;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDetails;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDetails.BranchType;
import com.belbelio.debug.core.interfaces.instructions.IInstructionSetDecoder;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.InstructionSetData;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.InstructionDetails;
import com.belbelio.debug.core.targetabstraction.oban.ObanTargetAbstraction;
import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.InstructionDecoder;

/**
 * AArch64 instruction decoder.
 *
 */
public class AArch64InstructionDecoder implements IInstructionSetDecoder {

    /**
     * {@link IConnection} used to read memory.
     */
    private final IConnection connection;

    /**
     * {@link ObanTargetAbstraction} being used.
     */
    private final ObanTargetAbstraction targetAbstraction;

    /**
     * Decoder used to decode the encoded instructions.
     */
    private final InstructionDecoder instructionDecoder;

    /**
     * Constructor.
     *
     * @param connection the {@link IConnection} used to read data
     * @param targetAbstraction {@link ObanTargetAbstraction} being used.
     * @param instructionDecoder decoder used to decode the encoded instructions.
     */
    public AArch64InstructionDecoder(final IConnection connection,
                    final ObanTargetAbstraction targetAbstraction, final InstructionDecoder instructionDecoder) {

        this.connection = connection;
        this.targetAbstraction = targetAbstraction;
        this.instructionDecoder = instructionDecoder;
    }

    /**
     * Decode the instruction at the specified {@link IAddress}.
     *
     * @param execContext {@link IExecutionContext} that requires the instruction to be decoded.
     * @param address {@link IAddress} of the instruction.
     * @return {@link IInstructionDetails} containing details of the instruction.
     */
    @Override
    public IInstructionDetails decode(final IExecutionContext execContext, final IAddress address)
                    throws DebugException {

        // read the encoded instruction.
        long encodedInstruction = getEncodedInstruction(execContext, address);

        // decode the instruction.
        Instruction instruction = instructionDecoder.decode(encodedInstruction,
                        targetAbstraction.getArchitecture(execContext), ARMInstructionSets.A64);

        // determine the destination address.
        IAddress execAddr = connection.getExecutionState().getExecutionAddress(execContext);
        // The destination is resolved against the instruction address, the current execution
        // address and the live registers, so register-indirect branches use the current state.
        IAddress destinationAddress = instruction.determineDestination(execContext, address, execAddr,
                        connection.getRegisterContext(execContext), ARMInstructionSets.A64);

        // determine if the instruction is conditional.
        boolean conditional = instruction.isConditional();

        // determine the branch type and return the details.
        IInstructionDetails.BranchType branchType = determineBranchType(execContext, address, instruction,
                        destinationAddress);

        // The size comes from the decoded instruction, not from a fixed A64 width.
        return new InstructionDetails(address, ARMInstructionSets.A64, instruction.getSize(), branchType,
                        conditional, destinationAddress);
    }

    /**
     * Determine the required {@link BranchType} of the instruction.
     *
     * @param execContext {@link IExecutionContext} that requires the instruction to be decoded.
     * @param address {@link IAddress} of the instruction.
     * @param instruction {@link Instruction} being decoded.
     * @param destinationAddress {@link IAddress} destination address.
     * @return {@link BranchType} required.
     */
    private BranchType determineBranchType(final IExecutionContext execContext, final IAddress address,
                    final Instruction instruction, final IAddress destinationAddress) throws DebugException {

        BranchType branchType = null;

        // check if the instruction is a call or a regular branch.
        if (instruction.isCall() || instruction.isBranchOrCall()) {
            branchType = BranchType.CALL;
        } else if (instruction.isBranch()) {
            branchType = BranchType.JUMP;
        } else {
            branchType = BranchType.NONE;
        }

        // if a call, check whether the following address holds data.
        if (branchType == BranchType.CALL) {
            // A call whose return address falls in data cannot return there, so it is treated as a
            // jump. The return address is the instruction address plus its size.
            IInstructionSet nextInstructionSet = targetAbstraction.determineInstructionSet(execContext,
                            address.addOffset(instruction.getSize()), true);
            if (nextInstructionSet instanceof InstructionSetData) {
                branchType = BranchType.JUMP;
            }
        }

        return branchType;
    }

    /**
     * Returns the encoded instruction.
     *
     * @param execContext {@link IExecutionContext} that requires the instruction to be read.
     * @param address {@link IAddress} of the instruction.
     * @return encoded instruction.
     * @throws DebugException
     */
    protected long getEncodedInstruction(IExecutionContext execContext, IAddress address) throws DebugException {
        // Reads one 32-bit word, the width of an A64 encoding. A subclass can override this to
        // take the encoding from somewhere else.
        return connection.getCodeMemoryAccess().readMemory32(execContext, address);
    }

    /**
     * Returns the {@link IInstructionSet} decoded by this decoder.
     *
     * @return the {@link IInstructionSet} decoded by this decoder.
     */
    public IInstructionSet getInstrutionSet() {
        // Always A64. decode still takes the architecture from the target abstraction for each
        // context.
        return ARMInstructionSets.A64;
    }

}
