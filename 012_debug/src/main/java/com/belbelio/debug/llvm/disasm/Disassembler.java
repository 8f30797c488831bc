/*
 * Turns one A64 instruction word into a formatted text line through LLVM's C disassembler.
 * disassembleA64 picks a feature string by architecture version, builds a native context for that
 * call alone, copies the four bytes in little-endian order and decodes into a 1024-byte buffer. It
 * frees the context and instruction buffer before formatting. sanitiseDisass drops quotes,
 * uppercases the mnemonic, pads operands to a fixed column and appends any symbol suffix left on
 * the callback.
 */
package com.belbelio.debug.llvm.disasm;

import com.belbelio.debug.llvm.swig.LLVM;
import com.belbelio.debug.llvm.swig.SWIGTYPE_p_signed_char;
import com.belbelio.debug.llvm.swig.SWIGTYPE_p_void;
import com.belbelio.debug.llvm.swig.UCharArr;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Disassembler implementation. */
public class Disassembler {
    /**
     * Collects the delete actions for the native feature strings below; it must be declared first
     * because instance initializers run in textual order and the next three lines add to it.
     */
    private final List<AutoCloseable> refs = new ArrayList<>();
    /**
     * Each feature string is allocated once as a null-terminated native buffer and reused by every
     * call.
     */
    private final SWIGTYPE_p_signed_char ARMv8_0_FEATURES = SwigCharPointerHelper.fromString("+sve,+crypto", refs::add);
    private final SWIGTYPE_p_signed_char ARMv8_1_FEATURES = SwigCharPointerHelper.fromString("+v8.1a,+crypto,+sve,", refs::add);
    private final SWIGTYPE_p_signed_char ARMv8_2_FEATURES = SwigCharPointerHelper.fromString("+v8.2a,+crypto,+spe,+ras,+sve", refs::add);

    /**
     * Built during class initialization, which allocates native memory, so this class must not be
     * initialized before the native library is loaded.
     */
    private static final Disassembler INSTANCE = new Disassembler();

    public static Disassembler getInstance() {
        return INSTANCE;
    }

    private Disassembler() {
    }

    /**
     * Disassemble one A64 instruction at the address.
     * The instr byte array is given most significant byte first, e.g. 0x11223344 -> [11, 22, 33, 44];
     * the bytes are reversed into little endian order before being passed to LLVM.
     *
     * @param instr     bytes for the instruction, length 4.
     * @param callback callback to resolve symbols, can be null
     * @param dest      the result
     *
     * @return the number of bytes disassembled.
     */
    public int disassembleA64(int archVer, long address, byte[] instr, SymbolCallback callback, StringBuilder dest) {
        SWIGTYPE_p_void disInfo;
        Supplier<String> suffixSupplier;
        // With a callback, its native this pointer is the DisInfo handed to LLVM; without one,
        // DisInfo is null and the suffix is always empty.
        if(callback != null) {
            disInfo = callback.getThisAsVoid();
            suffixSupplier = callback::consumeSuffix;
        }
        else {
            disInfo = null;
            suffixSupplier = () -> "";
        }

        SWIGTYPE_p_signed_char features;
        // archVer 1 and 2 pick the v8.1 and v8.2 sets; any other value, including 0 or a negative,
        // gets the base set.
        switch(archVer) {
        case 1:
            features = ARMv8_1_FEATURES;
            break;
        case 2:
            features = ARMv8_2_FEATURES;
            break;
        default:
            features = ARMv8_0_FEATURES;
            break;

        }
        // The context is created and disposed inside this call, so none outlives it.
        SWIGTYPE_p_void dc = LLVM.createContextA64(features, disInfo, 0);
        LLVM.LLVMSetDisasmOptions(dc, LLVM.LLVMDisassembler_Option_PrintImmHex);

        int size = 1024;
        byte[] buffer = new byte[size];
        UCharArr instrBuf = new UCharArr(8);
        // Example: instr {0x11, 0x22, 0x33, 0x44} fills slots 3, 2, 1, 0, so native memory reads
        // 44 33 22 11. Only four of the eight slots are written, and an instr shorter than four
        // bytes throws ArrayIndexOutOfBoundsException.
        for(int i = 0; i < 4; i++) {
            // Masking keeps the byte unsigned, so -1 becomes 255, not -1.
            short val = (short) (0xFF & instr[i]);
            instrBuf.setitem(3 - i,  val);
        }

        long length = LLVM.LLVMDisasmInstruction(dc, instrBuf.cast(), 4, address, buffer);

        // Freed before formatting; the output buffer is a Java array and stays readable.
        LLVM.LLVMDisasmDispose(dc); instrBuf.delete();

        // The suffix is read only after decoding, and consumeSuffix clears it so it cannot carry
        // over to the next instruction.
        sanitiseDisass(buffer, suffixSupplier.get(), dest);
        return (int) length;
    }

    /**
     * Expects a leading tab, a mnemonic, then operands; '.' does not match newlines, so multi-line
     * output falls to the fallback branch.
     */
    private static final Pattern LLVM_OUT_PATTERN = Pattern.compile("\t(\\S+)\\s*(.*)");
    /**
     * Indexed by 9 minus the mnemonic length, clamped at 0; slots 0 and 1 are both one space, so
     * operands are always separated by at least one space.
     */
    private static final String[] PADS = { " ", " ", "  ", "   ", "    ", "     ", "      ", "       ", "        ", "         "  };
    private void sanitiseDisass(byte[] output, String suffix, StringBuilder dest) {
        int end = 0;
        // Compacts in place: end never passes i, so no unread byte is overwritten. With no zero
        // byte the whole 1024-byte buffer is used.
        outer: for(int i = 0; i < output.length; i ++) {
            int value = (int)output[i] & 0xFF;
            switch (value) {
            case 0:	/* reached null terminator */
                break outer;
            case 0x22: /* double quote; dropped from the output */
                break;
            default:/*  appears we have a character we want to keep, store it where we are */
                output[end] = output[i];
                end++;
                break;
            }
        }
        try {
            String s = new String(output, 0, end, "UTF-8");
            Matcher m = LLVM_OUT_PATTERN.matcher(s);
            // Example: "\tmov\tx0, #0x1" gives "MOV", six spaces, then "x0, #0x1", so operands
            // start at column 9.
            if(m.matches()) {
                String opcode = m.group(1);
                String rest = m.group(2);
                dest.append(opcode.toUpperCase());
                // A mnemonic with no operands gets no padding.
                if(!rest.isEmpty()) {
                    int padLength = 9 - opcode.length();
                    if(padLength < 0) {
                        padLength = 0;
                    }
                    dest.append(PADS[padLength]);
                    dest.append(rest);
                }
            }
            else {
                s = s.replaceAll("\t", "    ");
                s = s.trim();
                dest.append(s);
            }
            if(!suffix.isEmpty()) {
                dest.append(new StringBuilder(" ; ").append(suffix).toString());
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }
}
