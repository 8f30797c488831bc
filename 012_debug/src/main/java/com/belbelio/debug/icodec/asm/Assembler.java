/*
 * Turns assembler source lines into ARM, Thumb or A64 machine code by driving a native assembler
 * library (AsmLib) and instruction encoder (Icodec) through SWIG bindings. assembleSource walks
 * the lines in order, offers each one to DirectiveAssembler first, and passes non-directives to
 * assemble while advancing a running address. The per-state wrappers build an Architecture and
 * TargetArch, check that the core supports the state, select it where needed and delegate to
 * assemble. assemble parses one instruction, rewrites label operands as PC-relative offsets
 * through the symbol resolver, unpacks register-list operands, encodes the result, and maps
 * encoder failures to FormattedException in ReportIcodecError. Native objects are freed in nested
 * finally blocks, with inner resources released before outer ones.
 */
package com.belbelio.debug.icodec.asm;

import com.belbelio.debug.disasslib.swig.Architecture;
import com.belbelio.debug.disasslib.swig.TargetArch;
import com.belbelio.debug.icodec.swig.AsmInstruction;
import com.belbelio.debug.icodec.swig.AsmLib;
import com.belbelio.debug.icodec.swig.AsmOperand;
import com.belbelio.debug.icodec.swig.AsmOperandType;
import com.belbelio.debug.icodec.swig.EncodeError;
import com.belbelio.debug.icodec.swig.GenericCCEffect;
import com.belbelio.debug.icodec.swig.GenericInstruction;
import com.belbelio.debug.icodec.swig.Icodec;
import com.belbelio.debug.icodec.swig.MemoryAllocator;
import com.belbelio.debug.icodec.swig.SWIGTYPE_p_unsigned_int;
import com.belbelio.debug.icodec.swig.SWIGTYPE_p_void;
import com.belbelio.debug.icodec.swig.SWIGicodec;
import com.belbelio.debug.icodec.swig.StandardMemoryAllocator;
import com.belbelio.text.FormattedException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class Assembler {
    /**
     * Matches optional whitespace, then a braced identifier such as "{PC}", capturing the name.
     * Because assemble uses find(), a match may occur anywhere, so assemble itself checks that it
     * starts at index 0. Example: "{pc} + 8" gives group "pc", and end() is 4, leaving " + 8".
     */
    private static final Pattern PC_REL_PATTERN = Pattern.compile("\\s*\\{\\s*([A-Za-z_][A-Za-z_0-9]*)\\s*\\}");
    
    /** 
     * Assembles a list of instructions and directives, placing them one after another
     * starting at the given address.
     * @param address the address of the first instruction
     * @param mnemonics the source lines to assemble
     * @param ta the target architecture
     * @param symbolResolver evaluates label expressions
     * @return the assembled instructions and data */
    public List<AsmInfo> assembleSource(
            final long address,
            final List<String> mnemonics,
            final TargetArch ta,
            final IAsmSymbolResolver symbolResolver
    ) throws FormattedException {
        // Results are kept in source order: one entry per instruction, and zero or more entries
        // per directive.
        final ArrayList<AsmInfo> assembled = new ArrayList<AsmInfo>();
        final DirectiveAssembler dAssembler = new DirectiveAssembler();
        // Running address of the next line, starting at the caller's address and moved forward
        // after each instruction or data-producing directive.
        long address2 = address;
        for (final String mnemonic : mnemonics) {
            // A null result means the line is not a directive and is assembled as an instruction.
            // An empty list means a directive produced no bytes, so the address stays unchanged.
            final List<AsmInfo> asmDetList = dAssembler.assembleDirective(address2, ta, mnemonic);
            if (asmDetList == null) {
                try {
                    final AsmInfo asmDet = assemble(address2, mnemonic, ta, symbolResolver);
                    assembled.add(asmDet);
                    // Example: a 2-byte Thumb instruction at 0x1000 moves the next line to 0x1002.
                    address2 += asmDet.size;
                } catch (final FormattedException de) {
                    // Wraps the failure with the offending source line and keeps the original
                    // exception as the cause; a RuntimeException from assemble is not caught here.
                    throw new FormattedException(Messages.FAILED_TO_ASSEMBLE.format(mnemonic), de);
                }
            } else if (!asmDetList.isEmpty()) {
                // we got some data output!
                assembled.addAll(asmDetList);
                // The next address is taken from the end of the last entry the directive produced,
                // not from a sum of sizes, so the next line follows wherever the directive placed
                // its output.
                final Assembler.AsmInfo asmInfo = asmDetList.get(asmDetList.size() - 1);
                address2 = asmInfo.address + asmInfo.size;
            }
        }
        return assembled;
    }

    /**
     * Assembles a single instruction in ARM state.
     *
     * @see #assemble(long, String, TargetArch, IAsmSymbolResolver)
     */
    @SneakyThrows
    public AsmInfo assembleARM(
            final long address,
            final String mnemonic,
            final Architecture.CoreVersion core,
            final Architecture.VFPNEONVersion vfpNeon,
            final IAsmSymbolResolver symbolResolver
    ) throws FormattedException {
        // Architecture is a native object that is freed in the outer finally. try-with-resources
        // closes the TargetArch first, so the target is released before the architecture it was
        // built from.
        final Architecture arch = new Architecture(core, vfpNeon);
        try {
            try (final TargetArch ta = new TargetArch(arch)) {
                // The check runs after the TargetArch exists, so a failure still closes it and
                // deletes the Architecture.
                if (!arch.archHasARM()) {
                    throw new FormattedException(Messages.CONFIG_NEED_ARM_A1630E);
                }

                // No state is selected here, so assemble sees whatever primary state the new
                // TargetArch starts in.
                return assemble(address, mnemonic, ta, symbolResolver);
            }
        } finally {
            arch.delete();
        }
    }

    /**
     * Assembles a single instruction in Thumb state.
     *
     * @see #assemble(long, String, TargetArch, IAsmSymbolResolver)
     */
    @SneakyThrows
    public AsmInfo assembleThumb(
            final long address,
            final String mnemonic,
            final Architecture.CoreVersion core,
            final Architecture.VFPNEONVersion vfpNeon,
            final IAsmSymbolResolver symbolResolver
    ) throws FormattedException {
        final Architecture arch = new Architecture(core, vfpNeon);
        try {
            try (final TargetArch ta = new TargetArch(arch)) {
                if (!arch.archHasThumb()) {
                    throw new FormattedException(Messages.CONFIG_NEED_THUMB_A1461E);
                }

                // Selecting Thumb makes ta.primaryState() report Thumb inside assemble, which
                // gives label operands a -4 PC adjustment and instructions a 2-byte alignment.
                ta.select(TargetArch.FeatureStateSelection.feature_Thumb);

                return assemble(address, mnemonic, ta, symbolResolver);
            }
        } finally {
            arch.delete();
        }
    }

    /**
     * Assembles a single instruction in A64 state with the same construction and cleanup as
     * assembleARM. When the core lacks A64 it raises the same configuration message as the ARM
     * variant.
     */
    @SneakyThrows
    public AsmInfo assembleA64(
            final long address,
            final String mnemonic,
            final Architecture.CoreVersion core,
            final Architecture.VFPNEONVersion vfpNeon,
            final IAsmSymbolResolver symbolResolver
    ) throws FormattedException {
        final Architecture arch = new Architecture(core, vfpNeon);
        try {
            try (final TargetArch ta = new TargetArch(arch)) {
                if (!arch.archHasA64()) {
                    throw new FormattedException(Messages.CONFIG_NEED_ARM_A1630E);
                }

                // With A64 selected, primaryState() is neither ARM nor Thumb, so label offsets get
                // no PC adjustment and alignment is 4.
                ta.select(TargetArch.FeatureStateSelection.feature_A64);

                return assemble(address, mnemonic, ta, symbolResolver);
            }
        } finally {
            arch.delete();
        }
    }
    
    @SneakyThrows
    public AsmInfo assemble(
            final long address,
            final String mnemonic,
            final TargetArch ta,
            final IAsmSymbolResolver symbknown
    ) throws FormattedException {
        // The allocator and the client, which holds the source text, are handed to AsmLib. All
        // four objects are deleted in the outer finally.
        final MemoryAllocator allocator = new StandardMemoryAllocator();
        final AsmLibClient client = new AsmLibClient(mnemonic);
        final AsmLib asmLibInstance = new AsmLib(allocator, client);
        // The target must be set before assembleInstruction so the parse follows the chosen
        // architecture and state.
        asmLibInstance.setTargetArch(ta);
        try {
            // The encoder is built for the same target as the parser.
            try (final Icodec icodec = new Icodec(ta)) {
                final AsmInstruction instr = asmLibInstance.assembleInstruction();
                // Native buffer that receives the encoded word. It is freed in the inner finally
                // whether or not encoding succeeds.
                final SWIGTYPE_p_unsigned_int encodeContainer = SWIGicodec.new_uint_p();
                try {
                    // A line with labels is refused with an unchecked exception, so assembleSource
                    // does not add its line-context wrapper.
                    if (instr.getLabels() != null) {
                        throw new RuntimeException("Labels not supported");
                    }
                    // A parse error is handed to the client, which owns the source text, to raise.
                    if (instr.isError()) {
                        client.raiseErrorException();
                    }

                    final AsmOperand operands = instr.getOperands();
                    // Each operand's raw value is read by reinterpreting its void pointer as an
                    // unsigned-int pointer. For label operands, that value is a character index
                    // into mnemonic.
                    for (int i = 0; i < instr.getOperandCount(); i += 1) {
                        final AsmOperand operand = SWIGicodec.AsmOperandArray_getitem(operands, i);
                        final SWIGTYPE_p_void voidPVal = operand.getValue();
                        final SWIGTYPE_p_unsigned_int uint64PVal = SWIGicodec.void_p_to_uint_p(voidPVal);
                        final long longValue = SWIGicodec.uint_p_value(uint64PVal);
                        if (operand.getType().equals(AsmOperandType.ao_label)) {
                            // label/symbol reference
                            final String label = mnemonic.substring((int)longValue);
                            final long offsetFromPC;
                        
                            // Drops any ';' comment and then trims, so "loop ; back" becomes
                            // "loop".
                            int commentStartIndex = label.indexOf(";");
                            String withoutComment = label;
                            if (commentStartIndex >= 0) {
                                withoutComment = label.substring(0, commentStartIndex);
                            }
                            withoutComment = withoutComment.trim();
                            final Matcher m = PC_REL_PATTERN.matcher(withoutComment);
                            
                            // "." names the current instruction, so its offset from it is 0.
                            if (withoutComment.equals(".")) {
                                offsetFromPC = 0;
                            } else if (m.find()) {
                                final String regName = m.group(1);
                                if (m.start() != 0 || !regName.equalsIgnoreCase("PC")) {
                                    throw new FormattedException(Messages.MUST_USE_PCFOR_LABEL);
                                }
                                // Text after "{PC}" goes to the resolver as an offset expression;
                                // with nothing after it the offset is 0.
                                if (m.end() < withoutComment.length()) {
                                    final String rest = withoutComment.substring(m.end(), withoutComment.length());
                                    offsetFromPC = symbknown.evaluateExpression(rest);
                                } else {
                                    offsetFromPC = 0;
                                }
                            } else {
                                // Absolute value turned into a distance from this instruction: a
                                // label at 0x1010 seen from 0x1000 gives 0x10.
                                final long absAddress = symbknown.evaluateExpression(withoutComment);
                                offsetFromPC = absAddress - address;
                            }

                            final int offset;

                            // the PC reads ahead of the current instruction by a state-dependent amount
                            final TargetArch.FeatureStateSelection selection = ta.primaryState();
                            // ARM reads PC as the instruction address plus 8, so 8 is subtracted:
                            // the 0x10 distance above is stored as 8. Thumb subtracts 4, and every
                            // other state uses the distance unchanged.
                            if (selection.equals(TargetArch.FeatureStateSelection.feature_ARM)) {
                                offset = - 8;
                            } else if (selection.equals(TargetArch.FeatureStateSelection.feature_Thumb)) {
                                offset = - 4;
                            } else {
                                offset = 0;
                            }
                        
                            // The adjusted offset replaces the raw character index that was in the
                            // operand.
                            instr.set(operand, offsetFromPC + offset);
                        } else if (operand.isExtRegList()) {
                            // packed value: first register, register count and increment
                            final long start = longValue & 0xff;
                            final long count = (longValue >> 16) & 0x1f;
                            // The shift keeps every bit from 28 upward, with no mask.
                            final long spacing = (longValue >> 28);
                            // The packed value holds the first register in bits 0-7, the count in
                            // bits 16-20 and the spacing from bit 28 up. Example: 0x20030004 gives
                            // start 4, count 3 and spacing 2.
                            instr.setExtRegList(operand, start, count, spacing);
                        } else {
                            // Any other operand kind keeps its raw value.
                            instr.set(operand, longValue);
                        }
                    }
                
                    // Strict encoding behaviour is set before the encode call.
                    icodec.behaviour(Icodec.behaviour_encode_strict);

                    final GenericInstruction gi = instr.getGi();
                    // A false result means no encoding was produced. encode2 repeats the attempt
                    // to obtain an EncodeError, which ReportIcodecError turns into an exception.
                    final boolean encodeOk = icodec.encode(gi, encodeContainer);
                    if (!encodeOk) {
                        final EncodeError encodeError = icodec.encode2(gi, encodeContainer);
                        ReportIcodecError(gi, encodeError);
                    } else {
                        final long encoded = SWIGicodec.uint_p_value(encodeContainer);
                        final int align;
                        // Thumb and T2EE instructions align to 2 bytes; all other states align to
                        // 4.
                        if (ta.primaryState() == TargetArch.FeatureStateSelection.feature_Thumb || ta.primaryState() == TargetArch.FeatureStateSelection.feature_T2EE) {
                            align = 2;
                        } else {
                            align = 4;
                        }
                        switch(gi.width()) {
                            // A narrow 16-bit encoding sits in the upper half of the word, so
                            // shifting right by 16 gives the halfword: 0x12340000 becomes 0x1234.
                            case giw_N:
                                return new AsmInfo(
                                        mnemonic,
                                        2,
                                        (int)(encoded >> 16),
                                        address,
                                        align,
                                        false
                                );
                            // A wide encoding uses the whole 32-bit word and occupies 4 bytes.
                            case giw_W:
                                return new AsmInfo(
                                        mnemonic,
                                        4,
                                        (int) encoded,
                                        address,
                                        align,
                                        false
                                ); 
                            // Any other width is recorded as 4 bytes with the full word.
                            default:
                                return new AsmInfo(
                                        mnemonic,
                                        4,
                                        (int) encoded,
                                        address,
                                        align,
                                        false
                                );
                        }
                    }
                } finally {
                    // Runs before the Icodec is closed, freeing the output buffer and then the
                    // parsed instruction.
                    SWIGicodec.delete_uint_p(encodeContainer);
                    instr.delete();
                }
            }
        } finally {
            // Frees the client's data and then the client, and deletes the AsmLib before the
            // allocator it was built with.
            client.deallocate();
            client.delete();
            asmLibInstance.delete();
            allocator.delete();
        }

        // Reached only if the error path returns normally. ReportIcodecError throws in every
        // branch, so this line is not reached in practice.
        return null;
    }

    /**
     * Maps each encoder failure reason to a specific message, filling in register names such as
     * "Rn" or "Vd", or values read back from the generic instruction. Every branch throws, so this
     * method never returns normally.
     */
    private void ReportIcodecError(final GenericInstruction gi, final EncodeError err) throws FormattedException {
        switch (err) {
            case iee_cannotdoshift:
                throw new FormattedException(Messages.ERRORS_SHIFT_NOT_ALLOWED_A1856E);
            case iee_cannotdoflags:
                // gicc_keep means the flags were to be left unchanged, so the missing form is the
                // flag-preserving one. Any other effect reports the flag-setting form as
                // unavailable.
                if (gi.cc() == GenericCCEffect.gicc_keep) {
                    throw new FormattedException(Messages.ERRORS_FLAG_PRESERVING_FORM_NOT_ALLOWED_A1859E);
                } else {
                    throw new FormattedException(Messages.ERRORS_FLAG_SETTING_FORM_NOT_ALLOWED_A1858E);
                }
            case iee_cannotdoconditional:
                throw new FormattedException(Messages.ERRORS_CONDITIONAL_NOT_ALLOWED_A1694E);
            case iee_shiftnotmultipleofeight:
                throw new FormattedException(Messages.ERRORS_SHIFT_OPT_RANGE_081624_A1501E);
            case iee_cannotdowidth:
                throw new FormattedException(Messages.ERRORS_WIDTH_NOT_SUPPORTED_ON_THIS_TARGET_A1617E);
            case iee_notlowreg:
                throw new FormattedException(Messages.ERRORS_MUST_BE_LOW_REGS_A1860E);
            case iee_cannotdoshifttype:
                throw new FormattedException(Messages.ERRORS_SHIFT_TYPE_NOT_ALLOWED_A1857E);
            case iee_notwmmxsizehw:
                throw new FormattedException(Messages.ERRORS_WMMXINVALID_OPERAND_SIZE_FOR_CARRY_IN_A1886E);
            case iee_cannotdotransfersize:
                throw new FormattedException(Messages.ERRORS_LOAD_STORE_TRANSFER_SIZE_A1880E);
            case iee_cannotdoloadstoremode:
                throw new FormattedException(Messages.ERRORS_LOAD_STORE_ADDRESSING_MODE_A1879E);
            case iee_cannotdoxscalectrlreg:
                throw new FormattedException(Messages.ERRORS_CONTROL_REGISTER_UNDEFINED_A1866E);
            case iee_rdnotpc:
                throw new FormattedException(Messages.ERRORS_GROUP_CONDITIONAL_DEST_NOT_PC_A1651E);
            case iee_bitfieldmsbnot5bits:
                // The limits 32 and 31 are passed as fixed message arguments rather than read from
                // the instruction.
                throw new FormattedException(Messages.ERRORS_BITFIELD_WIDTH_RANGE_A1897E.format(32));
            case iee_bitfieldlsbnot5bits:
                throw new FormattedException(Messages.ERRORS_BITFIELD_LSB_RANGE_A1868E.format(31));
            case iee_rnmustnotpc:
                throw new FormattedException(Messages.ERRORS_REG_MUST_NOT_PC_A1869E.format("Rn"));
            case iee_notarmdpimm:
                // Reports the immediate that could not be encoded, read back from the generic
                // instruction.
                throw new FormattedException(Messages.ERRORS_BAD_IMMEDIATE_ROT_A1510E.format(gi.immediate()));
            case iee_preferredrotatenot5bitsmultiple2:
                throw new FormattedException(Messages.ERRORS_BAD_ROT_A1172E.format(gi.theARMPreferredRotation()));
            case iee_notthumbdpimm:
                throw new FormattedException(Messages.ERRORS_BAD_IMMEDIATE_THUMB2_A1871E.format(gi.immediate()));
            case iee_cannotdoshiftbyreg:
                throw new FormattedException(Messages.ERRORS_REG_SHIFT_NOT_ALLOWED_A1872E);
            case iee_rdrnnotsame:
                throw new FormattedException(Messages.ERRORS_RD_RN_NOT_SAME_A1882E);
            case iee_rdrmnotsame:
                throw new FormattedException(Messages.ERRORS_RD_RM_NOT_SAME_A1883E);
            case iee_rdnotlowreg:
                throw new FormattedException(Messages.ERRORS_REG_MUST_LOW_REG_A1875E.format("Rd"));
            case iee_rnnotlowreg:
                throw new FormattedException(Messages.ERRORS_REG_MUST_LOW_REG_A1875E.format("Rn"));
            case iee_cannotdoreglist:
                throw new FormattedException(Messages.ERRORS_REG_LIST_NOT_AVAILABLE_A1874E);
            case iee_cannotdowriteback:
                throw new FormattedException(Messages.ERRORS_WRITEBACK_NOT_ALLOWED_A1873E);
            case iee_cannotdonowriteback:
                throw new FormattedException(Messages.ERRORS_WRITEBACK_MISSING_A1433E);
            case iee_cannotdoloadstoremultiplemode:
                // Includes both the load/store-multiple mode and the minor opcode in the message.
                throw new FormattedException(Messages.ERRORS_PL_ADDR_MODE_DISALLOWED_A1612E.format(gi.loadStoreMultipleMode(),gi.minorOpcode()));
            case iee_cannotdoloadstoremultiplespecial:
                throw new FormattedException(Messages.ERRORS_NO_USER_MODE_LDM_A1641E);
            case iee_cannotdoloadstorespecial:
                throw new FormattedException(Messages.ERRORS_LOAD_STORE_SPECIAL_A1881E);
            case iee_cannotdortrt2:
                throw new FormattedException(Messages.ERRORS_REGPAIR_NOT_CONTIGUOUS_A1499E);
            case iee_cannotdorn:
                throw new FormattedException(Messages.ERRORS_REG_NOT_ALLOWED_A1877E.format("Rn"));
            case iee_rtnotlowreg:
                throw new FormattedException(Messages.ERRORS_REG_MUST_LOW_REG_A1875E.format("Rt"));
            case iee_rtmustnotpc:
                throw new FormattedException(Messages.ERRORS_REG_MUST_NOT_PC_A1869E.format("Rt"));
            case iee_ramustnotpc:
                throw new FormattedException(Messages.ERRORS_REG_MUST_NOT_PC_A1869E.format("Ra"));
            case iee_cannotdocpsaifmask:
                throw new FormattedException(Messages.ERRORS_CPS_AIF_MASK_NOT_ALLOWED_A1884E);
            case iee_cannotdocpsprocmode:
                throw new FormattedException(Messages.ERRORS_PROC_MODE_NOT_ALLOWED_A1885E);
            case iee_cannotusexscalectrlreginshift:
                throw new FormattedException(Messages.ERRORS_SHIFT_REG_NOT_GENERAL_A1653E);
            case iee_cannotdovd:
                throw new FormattedException(Messages.ERRORS_REG_NOT_ALLOWED_A1877E.format("Vd"));
            case iee_cannotdovn:
                throw new FormattedException(Messages.ERRORS_REG_NOT_ALLOWED_A1877E.format("Vn"));
            case iee_cannotdovm:
                throw new FormattedException(Messages.ERRORS_REG_NOT_ALLOWED_A1877E.format("Vm"));
            case iee_cannotdoregsort:
                throw new FormattedException(Messages.ERRORS_REGISTER_TYPE_NOT_ALLOWED_A1889E);
            case iee_cannotdocompressedconst:
                throw new FormattedException(Messages.ERRORS_BAD_IMMEDIATE_NEON_A1601E);
            case iee_cannotdovtblength:
                throw new FormattedException(Messages.ERRORS_BAD_LENGTH_OR_STEP_FOR_VLD1_A1732E);
            case iee_cannotdorm:
                throw new FormattedException(Messages.ERRORS_REG_NOT_ALLOWED_A1877E.format("Rm"));
            case iee_cannotdoregcount:
                throw new FormattedException(Messages.ERRORS_VLD_REGLIST_LEN_A1598E);
            case iee_cannotdoregspacing:
                throw new FormattedException(Messages.ERRORS_VLD_REGLIST_INCREMENT_A1611E);
            case iee_cannotdoalign:
                throw new FormattedException(Messages.ERRORS_NEON_ALIGN_NOT_VALID_A1896E);
            case iee_rdmustnotpcwhens:
                throw new FormattedException(Messages.ERRORS_REG_MUST_NOT_PCWHEN_S_A1912E.format("Rd"));
            case iee_copronot1415:
                throw new FormattedException(Messages.ERRORS_COPRO_NOT1415_A1925E);
            default:
                // Unlisted reasons are first tested against two native families of failures,
                // immediate and data-type; anything left over gets a generic message.
                if (SWIGicodec.encodeFailedMiscImmediate(err)) {
                    throw new FormattedException(Messages.GENERIC_IMM_ERROR_NC);
                }
                if (SWIGicodec.encodeFailedMiscDt(err)) {
                    throw new FormattedException(Messages.GENERIC_REGISTER_ERROR_NC);
                }
                throw new FormattedException(Messages.GENERIC_UNHANDLED_ERROR_NC.format("Could not assemble"));
        }
    }
    
    /** The result of assembling one instruction or directive. */
    public static final class AsmInfo {
        /**
         * The source line this entry came from.
         */
        public final String mnemonic;
        /**
         * False for every entry built by assemble.
         */
        public final boolean isdatadirective;
        /**
         * Size in bytes: 2 for a narrow encoding and 4 otherwise for instructions from assemble.
         * assembleSource uses it to advance the address.
         */
        public final int size;
        /**
         * Alignment in bytes required by the instruction state, either 2 or 4 for entries from
         * assemble.
         */
        public final int alignto;
        /**
         * The encoding: narrow instructions hold their halfword in the low 16 bits, and wide ones
         * hold the whole word.
         */
        public final int opcode;
        /**
         * Address where this entry starts. assembleSource adds size to it to find where the next
         * line goes after a directive.
         */
        public final long address;
        
        /**
         * The parameter order (size, opcode, address, alignto, flag) differs from the field order,
         * so callers must follow this signature.
         */
        public AsmInfo(String mnemonic, int size, int opcode, long address, int alignto, boolean isDataDirective) {
            this.mnemonic = mnemonic;
            this.size = size;
            this.opcode = opcode;
            this.address = address;
            this.alignto = alignto;
            this.isdatadirective = isDataDirective;
        }
    }
}
