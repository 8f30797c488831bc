package com.belbelio.debug.core.targetabstraction.oban;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.InstructionSetA64;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.IVeneerDetector;
import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.InstructionDecoder;
import com.belbelio.debug.icodec.swig.GenericDpImmOperation;
import com.belbelio.debug.icodec.swig.GenericDpRegOperation;
import com.belbelio.debug.icodec.swig.GenericInstruction;
import com.belbelio.debug.icodec.swig.GenericInstructionMajorOpcode;
import com.belbelio.debug.icodec.swig.GenericLoadStoreMode;
import com.belbelio.debug.icodec.swig.GenericLoadStoreRegOperation;
import com.belbelio.debug.icodec.swig.GenericRegisterModel;
import com.belbelio.debug.icodec.swig.GenericRegisterSpecial;
import com.belbelio.debug.icodec.swig.GenericTransferSize;
import com.belbelio.debug.icodec.swig.SWIGicodec;

/**
 * Detect veneers used on AArch64 targets and return their destination address (if any).
 *
 */
public class ObanVeneerDetector implements IVeneerDetector {

    /**
     * {@link IConnection} for reading registers/memory.
     */
    private final IConnection connection;

    /**
     * {@link ObanTargetAbstraction} object.
     */
    private final ObanTargetAbstraction armTa;

    /**
     * Constructor.
     *
     * @param connection {@link IConnection} for reading registers/memory.
     * @param targetAbstraction {@link ObanTargetAbstraction} object.
     */
    public ObanVeneerDetector(final IConnection connection, final ObanTargetAbstraction targetAbstraction) {

        // Store state.
        this.connection = connection;
        armTa = targetAbstraction;
    }

    /**
     * Returns the veneer destination when the code at address matches a known AArch64 veneer,
     * otherwise address itself, so this method never returns null for a non-null address.
     */
    @Override
    public IAddress getVeneerAddress(final IExecutionContext execContext, final IAddress address)
                    throws DebugException, MemoryException {

        IAddress targetAddress;

        // Only A64 code is checked against the veneer patterns; any other instruction set returns
        // address unchanged.
        IInstructionSet instructionSet = armTa.determineInstructionSet(execContext, address, true);

        if (instructionSet instanceof InstructionSetA64) {

            // Attempt to detect veneer
            targetAddress = detectAArch64Veneer(execContext, address);

            // No pattern matched, so the entry address is the real destination.
            if (targetAddress == null) {

                targetAddress = address;
            }
        } else {
            // veneer detection is currently only available for AArch64.
            // just return the input address
            targetAddress = address;
        }

        return targetAddress;
    }

    /**
     * The decoder's own register number for the PC, so that a PC-relative LDR reports it as its
     * base register.
     */
    private static final long PC_NUM = SWIGicodec.genericRegisterForSpecial(GenericRegisterModel.grm_aarch64,
                    GenericRegisterSpecial.grs_PC);
    /**
     * IP0 and IP1 are X16 and X17, the intra-procedure-call scratch registers that AArch64 veneers
     * use.
     */
    private static final long IP0_NUM = 16;
    private static final long IP1_NUM = 17;

    /**
     * Detect veneers for AArch64
     */
    private IAddress detectAArch64Veneer(IExecutionContext execContext, IAddress address) throws DebugException {

        // Read the first two instructions at the veneer entry
        long[] encodedInstructions = connection.getCodeMemoryAccess().readMemory32(execContext, address, 2);

        // Veneer kind 1
        if (checkLdr(encodedInstructions[0], GenericLoadStoreMode.gils_aoff, IP0_NUM, PC_NUM, 8L) != null
                        && checkBR(encodedInstructions[1], IP0_NUM)) {

            // Kind 1 is "LDR IP0, [PC, #8]; BR IP0". The absolute 64-bit destination sits right
            // after the two 4-byte instructions, at address + 8.
            long veneerDest = connection.getDataMemoryAccess().readMemory64(execContext, address.addOffset(8));
            // Keep the destination in the same address space as the veneer entry.
            return address.getAddressSpace().createAddress(veneerDest);
        }

        // Veneer kind 2
        int loadOffset = 16;

        // Kind 2 is "LDR IP0, [PC, #16]; ADR IP1, #0; ADD IP0, IP0, IP1; BR IP0". Its literal
        // holds an offset, not an absolute address.
        if (checkLdr(encodedInstructions[0], GenericLoadStoreMode.gils_aoff, IP0_NUM, PC_NUM, (long) loadOffset) != null
                        && checkAdr(encodedInstructions[1], IP1_NUM, 0, false)) {

            // Only two words were read at first, so read the ADD and BR at address + 8 only after
            // the first two match.
            long[] encodedInstructions2 = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(8),
                            2);

            if (checkAddReg(encodedInstructions2[0], IP0_NUM, IP0_NUM, IP1_NUM) && checkBR(encodedInstructions2[1], IP0_NUM)) {

                // The literal follows the four 4-byte instructions, at address + 16.
                long ip0Content = connection.getDataMemoryAccess().readMemory64(execContext, address.addOffset(loadOffset));
                // ADR IP1, #0 yields the ADR's own address, address + 4. For example, entry 0x1000
                // with literal 0x200 gives 0x1204.
                return address.addOffset(4 + ip0Content);
            }
        }

        // Veneer kind 3 (shared library veneer)
        return sharedLibraryVeneer(execContext, address, encodedInstructions);
    }

    /* @formatter:off
     *   adrp ip0, ...
     *   ldr  ip1, [ip0, X]
     *   add  ip0, ip0, X
     *   br   ip1
     * @formatter:on
     *
     * @return the veneer destination address, or null if this veneer is not found.
     */
    private IAddress sharedLibraryVeneer(final IExecutionContext execContext, final IAddress address,
                    long[] encodedInstruction) throws DebugException {

        // The LDR offset is returned unchecked because the ADD immediate at address + 8 must equal
        // it.
        Long offset = checkLdr(encodedInstruction[1], GenericLoadStoreMode.gils_aoff, IP1_NUM, IP0_NUM, null);

        // The first word must be an ADRP to IP0 whose decoded immediate is 1 << 16.
        if (offset == null || !checkAdr(encodedInstruction[0], IP0_NUM, 1 << 16, true)) {

            return null;
        }

        // The ADD and BR follow at address + 8 and address + 12.
        long[] encodedInstructions2 = connection.getCodeMemoryAccess().readMemory32(execContext, address.addOffset(8), 2);

        // The branch goes through IP1, the register the LDR loaded.
        boolean found = checkAddConst(encodedInstructions2[0], IP0_NUM, IP0_NUM, offset)
                        && checkBR(encodedInstructions2[1], IP1_NUM);

        // The slot address comes from the current execution address, not from address. For
        // example, execution address 0x12345 gives (0x12345 + 0x10000) & ~0xfff = 0x22000, and
        // the LDR offset is then added.
        if (found) {

            // Current execution address.
            IAddress memAddress = connection.getExecutionState().getExecutionAddress(execContext);

            // page base address
            memAddress = memAddress.getAddressSpace()
                            .createAddress((memAddress.getAddress() + (1 << 16)) & ~0xfffL);

            // get the address that contains the address to read from
            memAddress = memAddress.addOffset(offset);

            // read the address to read from
            return connection.getDataMemoryAccess().readMemoryAddress(execContext, memAddress);
        }

        return null;
    }

    /*
     * Check LDR instruction is present.
     *
     * @param inst encoded instruction
     *
     * @param expectedMode expected mode
     *
     * @param expectedDest expected destination register
     *
     * @param expectedBase expected base register
     *
     * @param expectedOffset expected offset. If it is equal to null, the offset is returned unchecked.
     *
     * @return offset which is either checked if expectedOffset is not null, or unchecked if expectedOffset is null or
     * null if LDR instruction is not found.
     */
    public Long checkLdr(final long inst, final GenericLoadStoreMode expectedMode, final long expectedDest,
                    final long expectedBase, final Long expectedOffset) throws DebugException {

        // The shared decoder always decodes as ARMv8 A64, whatever the target's architecture.
        InstructionDecoder decoder = InstructionDecoder.getInstance();
        Instruction decoded = decoder.decode(inst, ARMArchitectures.ARM_V8, ARMInstructionSets.A64);
        GenericInstruction genericInstruction = decoded.getInstruction();

        GenericInstructionMajorOpcode majorOpcode = genericInstruction.majorOpcode();

        // Only the immediate-offset load/store class is considered; the minor opcode then selects
        // LDR.
        if (majorOpcode == GenericInstructionMajorOpcode.gimop_ldrstr_imm) {

            GenericLoadStoreRegOperation minorOpcode = GenericLoadStoreRegOperation.swigToEnum(
                            genericInstruction.minorOpcode());

            if (minorOpcode == GenericLoadStoreRegOperation.giop_ldr_reg) {

                GenericLoadStoreMode mode = genericInstruction.loadStoreMode();
                long offset = genericInstruction.immediate();
                long dest = genericInstruction.rt();
                // rt is the loaded register and rn is the base register.
                long base = genericInstruction.rn();

                // is this the right addressing?
                if (mode == expectedMode && base == expectedBase && dest == expectedDest) {

                    // unchecked offset?
                    if (expectedOffset == null) {
                        // Boxed, so an offset of 0 stays distinct from the null that means no
                        // match.
                        return Long.valueOf(offset);
                    }

                    // checked offset?
                    if (expectedOffset.longValue() == offset) {
                        return expectedOffset;
                    }
                }
            }
        }

        // Null for any mismatch: another instruction class, another mode, other registers or
        // another offset.
        return null;
    }

    /**
     * Checks branch instruction.
     *
     * @param inst {@link Instruction} instruction which is decoded.
     *
     * @param destReg Expected branch src register
     *
     * @return true if branch src is equal to destReg
     */
    private boolean checkBR(final long inst, final long destReg) throws DebugException {

        InstructionDecoder decoder = InstructionDecoder.getInstance();
        GenericInstruction branch = decoder.decode(inst, ARMArchitectures.ARM_V8, ARMInstructionSets.A64).getInstruction();

        // For a branch to a register, the decoder reports the target register in rm.
        if (branch.majorOpcode() == GenericInstructionMajorOpcode.gimop_branch_reg) {

            long register = branch.rm();

            if (register == destReg) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks ADR instruction is present
     *
     * @param inst {@link Instruction} instruction which is decoded.
     * @param dest destination register
     * @param offset immediate offset or 0
     * @param page false for ADR imm instruction or true for ADRP
     * @return true if the instruction is present with the specified parameters, otherwise false.
     */
    private boolean checkAdr(final long inst, final long dest, final long offset, final boolean page)
                    throws DebugException {

        InstructionDecoder decoder = InstructionDecoder.getInstance();
        GenericInstruction adr = decoder.decode(inst, ARMArchitectures.ARM_V8, ARMInstructionSets.A64).getInstruction();

        // The ADR class covers both ADR and ADRP; page selects which of them must match.
        if (adr.majorOpcode() == GenericInstructionMajorOpcode.gimop_adr) {

            boolean isPage = (inst & 0xffff_ffff_8000_0000l) != 0;

            if (adr.rd() == dest && adr.immediate() == offset && isPage == page) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches a 64-bit ADD rd, rn, rm. The X transfer size excludes the 32-bit W form.
     */
    private boolean checkAddReg(final long inst, final long rd, final long rn, final long rm) throws DebugException {

        InstructionDecoder decoder = InstructionDecoder.getInstance();
        GenericInstruction add = decoder.decode(inst, ARMArchitectures.ARM_V8, ARMInstructionSets.A64).getInstruction();

        if (add.majorOpcode() == GenericInstructionMajorOpcode.gimop_dp_reg
                        && add.transferSize() == GenericTransferSize.gits_X) {

            GenericDpRegOperation minorOpcode = GenericDpRegOperation.swigToEnum(add.minorOpcode());

            return minorOpcode == GenericDpRegOperation.giop_add_reg && add.rd() == rd && add.rn() == rn
                            && add.rm() == rm;
        }

        return false;
    }

    /**
     * Matches a 64-bit ADD whose decoded 64-bit immediate equals immediate, using the given rd and
     * rn.
     */
    private boolean checkAddConst(final long inst, final long rd, final long rn, final long immediate)
                    throws DebugException {

        InstructionDecoder decoder = InstructionDecoder.getInstance();
        GenericInstruction add = decoder.decode(inst, ARMArchitectures.ARM_V8, ARMInstructionSets.A64).getInstruction();

        if (add.majorOpcode() == GenericInstructionMajorOpcode.gimop_dp_imm
                        && add.transferSize() == GenericTransferSize.gits_X) {

            GenericDpImmOperation minorOpcode = GenericDpImmOperation.swigToEnum(add.minorOpcode());

            return minorOpcode == GenericDpImmOperation.giop_add_imm && add.rd() == rd && add.rn() == rn
                            && add.immediate64().longValue() == immediate;
        }

        return false;
    }

}
