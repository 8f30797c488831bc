/*
 * Turns a small text assembly language into the byte encoding of a DWARF expression.
 * assembleExpression reads the input line by line. getTokens strips '@' comments and splits each
 * line on whitespace. The first token is looked up in the static symtab to get the opcode byte,
 * and a switch writes that byte followed by its operands. Operand tokens go through parseLong and
 * are then written as fixed-width unsigned or signed constants (through writeEndian), as unsigned
 * or signed LEB128, or as an address sized by the constructor argument. Bytes collect in a fresh
 * buffer on each call, so between calls an instance holds only the address size and the endianness
 * flag.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.util.ByteManipulator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to assemble DWARF expressions into binary. Expressions
 * are composed of newline-separated strings, with each line representing
 * an operation and its parameters.
 */
public class DwarfExpressionAssembler {
    /**
     * Keys are exact, case-sensitive operation names, and values are the opcode bytes the switch
     * below emits. The literal, register and register-offset families are contiguous: DW_OP_litN
     * maps to 48+N, DW_OP_regN to 80+N and DW_OP_bregN to 112+N, so DW_OP_reg5 is 85 and
     * DW_OP_breg31 is 143. The map is static and is filled once by the initializer below, so every
     * instance shares it.
     */
    private static final Map<String, Integer> symtab = new HashMap<String, Integer>();       // Lookup map to translate opcode name to opcode
    static {
        // Addresses
        symtab.put("DW_OP_addr", 3);
        symtab.put("DW_OP_deref", 6);
        // Integer constants
        symtab.put("DW_OP_const1u", 8);
        symtab.put("DW_OP_const1s", 9);
        symtab.put("DW_OP_const2u", 10);
        symtab.put("DW_OP_const2s", 11);
        symtab.put("DW_OP_const4u", 12);
        symtab.put("DW_OP_const4s", 13);
        symtab.put("DW_OP_const8u", 14);
        symtab.put("DW_OP_const8s", 15);
        symtab.put("DW_OP_constu", 16);
        symtab.put("DW_OP_consts", 17);
        // Stack operations
        symtab.put("DW_OP_dup", 18);
        symtab.put("DW_OP_drop", 19);
        symtab.put("DW_OP_over", 20);
        symtab.put("DW_OP_pick", 21);
        symtab.put("DW_OP_swap", 22);
        symtab.put("DW_OP_rot", 23);
        symtab.put("DW_OP_xderef", 24);
        // Arithmetic operations
        symtab.put("DW_OP_abs", 25);
        symtab.put("DW_OP_and", 26);
        symtab.put("DW_OP_div", 27);
        symtab.put("DW_OP_minus", 28);
        symtab.put("DW_OP_mod", 29);
        symtab.put("DW_OP_mul", 30);
        symtab.put("DW_OP_neg", 31);
        symtab.put("DW_OP_not", 32);
        symtab.put("DW_OP_or", 33);
        symtab.put("DW_OP_plus", 34);
        symtab.put("DW_OP_plus_uconst", 35);
        symtab.put("DW_OP_shl", 36);
        symtab.put("DW_OP_shr", 37);
        symtab.put("DW_OP_shra", 38);
        symtab.put("DW_OP_xor", 39);
        // Control flow operations
        symtab.put("DW_OP_bra", 40);
        symtab.put("DW_OP_eq", 41);
        symtab.put("DW_OP_ge", 42);
        symtab.put("DW_OP_gt", 43);
        symtab.put("DW_OP_le", 44);
        symtab.put("DW_OP_lt", 45);
        symtab.put("DW_OP_ne", 46);
        symtab.put("DW_OP_skip", 47);
        // Literal encodings
        symtab.put("DW_OP_lit0", 48);
        symtab.put("DW_OP_lit1", 49);
        symtab.put("DW_OP_lit2", 50);
        symtab.put("DW_OP_lit3", 51);
        symtab.put("DW_OP_lit4", 52);
        symtab.put("DW_OP_lit5", 53);
        symtab.put("DW_OP_lit6", 54);
        symtab.put("DW_OP_lit7", 55);
        symtab.put("DW_OP_lit8", 56);
        symtab.put("DW_OP_lit9", 57);
        symtab.put("DW_OP_lit10", 58);
        symtab.put("DW_OP_lit11", 59);
        symtab.put("DW_OP_lit12", 60);
        symtab.put("DW_OP_lit13", 61);
        symtab.put("DW_OP_lit14", 62);
        symtab.put("DW_OP_lit15", 63);
        symtab.put("DW_OP_lit16", 64);
        symtab.put("DW_OP_lit17", 65);
        symtab.put("DW_OP_lit18", 66);
        symtab.put("DW_OP_lit19", 67);
        symtab.put("DW_OP_lit20", 68);
        symtab.put("DW_OP_lit21", 69);
        symtab.put("DW_OP_lit22", 70);
        symtab.put("DW_OP_lit23", 71);
        symtab.put("DW_OP_lit24", 72);
        symtab.put("DW_OP_lit25", 73);
        symtab.put("DW_OP_lit26", 74);
        symtab.put("DW_OP_lit27", 75);
        symtab.put("DW_OP_lit28", 76);
        symtab.put("DW_OP_lit29", 77);
        symtab.put("DW_OP_lit30", 78);
        symtab.put("DW_OP_lit31", 79);
        // Register location descriptions
        symtab.put("DW_OP_reg0", 80);
        symtab.put("DW_OP_reg1", 81);
        symtab.put("DW_OP_reg2", 82);
        symtab.put("DW_OP_reg3", 83);
        symtab.put("DW_OP_reg4", 84);
        symtab.put("DW_OP_reg5", 85);
        symtab.put("DW_OP_reg6", 86);
        symtab.put("DW_OP_reg7", 87);
        symtab.put("DW_OP_reg8", 88);
        symtab.put("DW_OP_reg9", 89);
        symtab.put("DW_OP_reg10", 90);
        symtab.put("DW_OP_reg11", 91);
        symtab.put("DW_OP_reg12", 92);
        symtab.put("DW_OP_reg13", 93);
        symtab.put("DW_OP_reg14", 94);
        symtab.put("DW_OP_reg15", 95);
        symtab.put("DW_OP_reg16", 96);
        symtab.put("DW_OP_reg17", 97);
        symtab.put("DW_OP_reg18", 98);
        symtab.put("DW_OP_reg19", 99);
        symtab.put("DW_OP_reg20", 100);
        symtab.put("DW_OP_reg21", 101);
        symtab.put("DW_OP_reg22", 102);
        symtab.put("DW_OP_reg23", 103);
        symtab.put("DW_OP_reg24", 104);
        symtab.put("DW_OP_reg25", 105);
        symtab.put("DW_OP_reg26", 106);
        symtab.put("DW_OP_reg27", 107);
        symtab.put("DW_OP_reg28", 108);
        symtab.put("DW_OP_reg29", 109);
        symtab.put("DW_OP_reg30", 110);
        symtab.put("DW_OP_reg31", 111);
        // Register-based addressing
        symtab.put("DW_OP_breg0", 112);
        symtab.put("DW_OP_breg1", 113);
        symtab.put("DW_OP_breg2", 114);
        symtab.put("DW_OP_breg3", 115);
        symtab.put("DW_OP_breg4", 116);
        symtab.put("DW_OP_breg5", 117);
        symtab.put("DW_OP_breg6", 118);
        symtab.put("DW_OP_breg7", 119);
        symtab.put("DW_OP_breg8", 120);
        symtab.put("DW_OP_breg9", 121);
        symtab.put("DW_OP_breg10", 122);
        symtab.put("DW_OP_breg11", 123);
        symtab.put("DW_OP_breg12", 124);
        symtab.put("DW_OP_breg13", 125);
        symtab.put("DW_OP_breg14", 126);
        symtab.put("DW_OP_breg15", 127);
        symtab.put("DW_OP_breg16", 128);
        symtab.put("DW_OP_breg17", 129);
        symtab.put("DW_OP_breg18", 130);
        symtab.put("DW_OP_breg19", 131);
        symtab.put("DW_OP_breg20", 132);
        symtab.put("DW_OP_breg21", 133);
        symtab.put("DW_OP_breg22", 134);
        symtab.put("DW_OP_breg23", 135);
        symtab.put("DW_OP_breg24", 136);
        symtab.put("DW_OP_breg25", 137);
        symtab.put("DW_OP_breg26", 138);
        symtab.put("DW_OP_breg27", 139);
        symtab.put("DW_OP_breg28", 140);
        symtab.put("DW_OP_breg29", 141);
        symtab.put("DW_OP_breg30", 142);
        symtab.put("DW_OP_breg31", 143);
        // Single location description operations
        symtab.put("DW_OP_regx", 144);
        symtab.put("DW_OP_fbreg", 145);
        symtab.put("DW_OP_bregx", 146);
        symtab.put("DW_OP_piece", 147);
        symtab.put("DW_OP_deref_size", 148);
        symtab.put("DW_OP_xderef_size", 149);
        symtab.put("DW_OP_nop", 150);
        symtab.put("DW_OP_push_object_address", 151);
        symtab.put("DW_OP_call2", 152);
        symtab.put("DW_OP_call4", 153);
        symtab.put("DW_OP_call_ref", 154);
        symtab.put("DW_OP_form_tls_address", 155);
        symtab.put("DW_OP_call_frame_cfa", 156);
        symtab.put("DW_OP_bit_piece", 157);
        symtab.put("DW_OP_implicit_value", 158);
        symtab.put("DW_OP_stack_value", 159);
        // Bounds
        symtab.put("DW_OP_lo_user", 224);
        symtab.put("DW_OP_hi_user", 255);
    }

    /**
     * Width in bytes of DW_OP_addr operands, passed as the length to writeUnsignedConst. Only 1,
     * 2, 4 and 8 are accepted there, so any other size makes every DW_OP_addr line throw
     * IllegalArgumentException. The constructor stores the value without checking it.
     */
    private final int targetAddressSize;                                                    // Size of an address on the target in bytes
    /**
     * Decides whether writeEndian runs each fixed-width constant's bytes through
     * ByteManipulator.reverseEndian before writing them. It starts true and nothing in this class
     * assigns it again, because it is private and has no setter.
     */
    private boolean isLittleEndian = true;                                                  // Endianness of the target

    /**
     * Only the address size is configurable here; endianness keeps its default.
     */
    public DwarfExpressionAssembler(int targetAddressSize) {
        this.targetAddressSize = targetAddressSize;
    }

    /**
     * Assemble a string into a byte[]
     * @param expression The expression to assemble.
     * @return The assembled expression.
     * @throws IllegalArgumentException if the expression is invalid
     */
    public byte[] assembleExpression(String expression) throws IOException {
        // Wraps the string so both entry points share one line-by-line loop; an empty string reads
        // no lines and yields a zero-length array.
        StringReader reader = new StringReader(expression);
        BufferedReader bufReader = new BufferedReader(reader);
        return assembleExpression(bufReader);
    }

    /**
     * Assemble an expression from a reader
     * @param reader The reader that contains the expression to be assembled
     * @return The assembled expression.
     * @throws IOException
     * @throws IllegalArgumentException if the expression is invalid
     */
    public byte[] assembleExpression(BufferedReader reader) throws IOException {
        // Heap buffer with a fixed capacity of 1024 bytes; ByteBuffer.put throws
        // BufferOverflowException if an expression would exceed it. Its backing array is read
        // directly at the end, which works because allocate creates a heap buffer.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // Reads until end of input, assembling one line per iteration. Every path, including the
        // skip paths, reads the next line before looping again; without that the loop would
        // reprocess the same line forever.
        String line = reader.readLine();
        while (line != null) {
            // For 'DW_OP_breg6 -8 @ frame slot' the tokens are DW_OP_breg6 and -8, since the
            // comment is removed and the rest trimmed before splitting.
            String[] tokens = getTokens(line);
            // A line that splits into no tokens is skipped.
            if (tokens.length == 0) {
                line = reader.readLine();
                continue;
            }
            String token = tokens[0];
            // An empty or whitespace-only line, or one that is only an '@' comment, splits into a
            // single empty token and is skipped here.
            if (token.length() == 0) {
                line = reader.readLine();
                continue;
            }
            // Pseudo-op that emits no opcode of its own: each following token is written as one
            // unsigned byte, so 'DW_ASM_OP_raw 0x90 1' yields 0x90 0x01. At least one parameter is
            // required, because tokens[1] is fetched through expectToken before the loop.
            if (token.equals("DW_ASM_OP_raw")) {
                // Each parameter is written as a single raw byte
                writeUnsignedConst(buffer, 1, expectToken(tokens, 1));
                for (int i = 2; i < tokens.length; ++i) {
                    writeUnsignedConst(buffer, 1, expectToken(tokens, i));
                }
            } else {
                // Lookup is exact, so a lower-case or misspelled name fails here with
                // IllegalArgumentException before anything for this line is written. Bytes from
                // earlier lines are lost as well, because the exception leaves the method.
                if (!symtab.containsKey(token)) {
                    throw new IllegalArgumentException("No such DWARF operation " + token);
                }
                // containsKey has just confirmed the entry, so get returns a value and unboxing
                // cannot meet null.
                int dwarfOp = symtab.get(token);
                // Each case emits its opcode as one byte, then exactly the operands it takes, read
                // from tokens[1] onward. Extra tokens after those are ignored, so 'DW_OP_dup 5'
                // still emits only 18. Casting opcodes above 127 to byte keeps the bit pattern:
                // (byte) 144 is -112, stored as 0x90.
                switch (dwarfOp) {
                    // The operand width comes from targetAddressSize; with a size of 4 the token
                    // 0x1000 becomes four bytes after the opcode.
                    case 3: { // DW_OP_addr
                        buffer.put((byte) 3);
                        writeAddrParam(buffer, expectToken(tokens, 1));
                        break;
                    }
                    // Operations without operands, like this one, emit only their opcode byte.
                    case 6: { // DW_OP_deref
                        buffer.put((byte) 6);
                        break;
                    }
                    // Unsigned one-byte constant; writeUnsignedConst rejects values above 0xFF, so
                    // 256 throws while 255 is written as 0xFF.
                    case 8: { // DW_OP_const1u
                        buffer.put((byte) 8);
                        writeUnsignedConst(buffer, 1, expectToken(tokens, 1));
                        break;
                    }
                    // Signed one-byte constant; -1 is below the 0xFF bound and the byte cast
                    // stores it as 0xFF.
                    case 9: { // DW_OP_const1s
                        buffer.put((byte) 9);
                        writeSignedConst(buffer, 1, expectToken(tokens, 1));
                        break;
                    }
                    // Unsigned two-byte constant, bounded at 0xFFFF, so 65536 throws.
                    case 10: { // DW_OP_const2u
                        buffer.put((byte) 10);
                        writeUnsignedConst(buffer, 2, expectToken(tokens, 1));
                        break;
                    }
                    case 11: { // DW_OP_const2s
                        buffer.put((byte) 11);
                        writeSignedConst(buffer, 2, expectToken(tokens, 1));
                        break;
                    }
                    // The bound for four bytes is 0xFFFFFFFFL, so 4294967295 is the largest value
                    // accepted.
                    case 12: { // DW_OP_const4u
                        buffer.put((byte) 12);
                        writeUnsignedConst(buffer, 4, expectToken(tokens, 1));
                        break;
                    }
                    case 13: { // DW_OP_const4s
                        buffer.put((byte) 13);
                        writeSignedConst(buffer, 4, expectToken(tokens, 1));
                        break;
                    }
                    // For the eight-byte widths any long that parseLong returns is accepted,
                    // because no range check applies.
                    case 14: { // DW_OP_const8u
                        buffer.put((byte) 14);
                        writeUnsignedConst(buffer, 8, expectToken(tokens, 1));
                        break;
                    }
                    case 15: { // DW_OP_const8s
                        buffer.put((byte) 15);
                        writeSignedConst(buffer, 8, expectToken(tokens, 1));
                        break;
                    }
                    // ULEB128 operand: 300 is written as 0xAC 0x02 after the opcode.
                    case 16: { // DW_OP_constu
                        buffer.put((byte) 16);
                        writeUnsignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    // SLEB128 operand: -2 is written as the single byte 0x7E, while 64 needs two
                    // bytes, 0xC0 0x00.
                    case 17: { // DW_OP_consts
                        buffer.put((byte) 17);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 18: { // DW_OP_dup
                        buffer.put((byte) 18);
                        break;
                    }
                    case 19: { // DW_OP_drop
                        buffer.put((byte) 19);
                        break;
                    }
                    case 20: { // DW_OP_over
                        buffer.put((byte) 20);
                        break;
                    }
                    // The stack index is a single unsigned byte, bounded at 0xFF.
                    case 21: { // DW_OP_pick
                        buffer.put((byte) 21);
                        writeUnsignedConst(buffer, 1, expectToken(tokens, 1));
                        break;
                    }
                    case 22: { // DW_OP_swap
                        buffer.put((byte) 22);
                        break;
                    }
                    case 23: { // DW_OP_rot
                        buffer.put((byte) 23);
                        break;
                    }
                    case 24: { // DW_OP_xderef
                        buffer.put((byte) 24);
                        break;
                    }
                    case 25: { // DW_OP_abs
                        buffer.put((byte) 25);
                        break;
                    }
                    case 26: { // DW_OP_and
                        buffer.put((byte) 26);
                        break;
                    }
                    case 27: { // DW_OP_div
                        buffer.put((byte) 27);
                        break;
                    }
                    case 28: { // DW_OP_minus
                        buffer.put((byte) 28);
                        break;
                    }
                    case 29: { // DW_OP_mod
                        buffer.put((byte) 29);
                        break;
                    }
                    case 30: { // DW_OP_mul
                        buffer.put((byte) 30);
                        break;
                    }
                    case 31: { // DW_OP_neg
                        buffer.put((byte) 31);
                        break;
                    }
                    case 32: { // DW_OP_not
                        buffer.put((byte) 32);
                        break;
                    }
                    case 33: { // DW_OP_or
                        buffer.put((byte) 33);
                        break;
                    }
                    case 34: { // DW_OP_plus
                        buffer.put((byte) 34);
                        break;
                    }
                    // The addend uses the same ULEB128 encoding as DW_OP_constu.
                    case 35: { // DW_OP_plus_uconst
                        buffer.put((byte) 35);
                        writeUnsignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 36: { // DW_OP_shl
                        buffer.put((byte) 36);
                        break;
                    }
                    case 37: { // DW_OP_shr
                        buffer.put((byte) 37);
                        break;
                    }
                    case 38: { // DW_OP_shra
                        buffer.put((byte) 38);
                        break;
                    }
                    case 39: { // DW_OP_xor
                        buffer.put((byte) 39);
                        break;
                    }
                    // The branch offset is written as a 2-byte signed constant straight from the
                    // token, so the line must give a number; a name in its place fails in
                    // parseLong.
                    case 40: { // DW_OP_bra
                        buffer.put((byte) 40);
                        writeSignedConst(buffer, 2, expectToken(tokens, 1));
                        break;
                    }
                    case 41: { // DW_OP_eq
                        buffer.put((byte) 41);
                        break;
                    }
                    case 42: { // DW_OP_ge
                        buffer.put((byte) 42);
                        break;
                    }
                    case 43: { // DW_OP_gt
                        buffer.put((byte) 43);
                        break;
                    }
                    case 44: { // DW_OP_le
                        buffer.put((byte) 44);
                        break;
                    }
                    case 45: { // DW_OP_lt
                        buffer.put((byte) 45);
                        break;
                    }
                    case 46: { // DW_OP_ne
                        buffer.put((byte) 46);
                        break;
                    }
                    // Same 2-byte signed offset encoding as DW_OP_bra.
                    case 47: { // DW_OP_skip
                        buffer.put((byte) 47);
                        writeSignedConst(buffer, 2, expectToken(tokens, 1));
                        break;
                    }
                    // The literal and register cases, opcodes 48 through 111, emit only the opcode
                    // byte.
                    case 48: { // DW_OP_lit0
                        buffer.put((byte) 48);
                        break;
                    }
                    case 49: { // DW_OP_lit1
                        buffer.put((byte) 49);
                        break;
                    }
                    case 50: { // DW_OP_lit2
                        buffer.put((byte) 50);
                        break;
                    }
                    case 51: { // DW_OP_lit3
                        buffer.put((byte) 51);
                        break;
                    }
                    case 52: { // DW_OP_lit4
                        buffer.put((byte) 52);
                        break;
                    }
                    case 53: { // DW_OP_lit5
                        buffer.put((byte) 53);
                        break;
                    }
                    case 54: { // DW_OP_lit6
                        buffer.put((byte) 54);
                        break;
                    }
                    case 55: { // DW_OP_lit7
                        buffer.put((byte) 55);
                        break;
                    }
                    case 56: { // DW_OP_lit8
                        buffer.put((byte) 56);
                        break;
                    }
                    case 57: { // DW_OP_lit9
                        buffer.put((byte) 57);
                        break;
                    }
                    case 58: { // DW_OP_lit10
                        buffer.put((byte) 58);
                        break;
                    }
                    case 59: { // DW_OP_lit11
                        buffer.put((byte) 59);
                        break;
                    }
                    case 60: { // DW_OP_lit12
                        buffer.put((byte) 60);
                        break;
                    }
                    case 61: { // DW_OP_lit13
                        buffer.put((byte) 61);
                        break;
                    }
                    case 62: { // DW_OP_lit14
                        buffer.put((byte) 62);
                        break;
                    }
                    case 63: { // DW_OP_lit15
                        buffer.put((byte) 63);
                        break;
                    }
                    case 64: { // DW_OP_lit16
                        buffer.put((byte) 64);
                        break;
                    }
                    case 65: { // DW_OP_lit17
                        buffer.put((byte) 65);
                        break;
                    }
                    case 66: { // DW_OP_lit18
                        buffer.put((byte) 66);
                        break;
                    }
                    case 67: { // DW_OP_lit19
                        buffer.put((byte) 67);
                        break;
                    }
                    case 68: { // DW_OP_lit20
                        buffer.put((byte) 68);
                        break;
                    }
                    case 69: { // DW_OP_lit21
                        buffer.put((byte) 69);
                        break;
                    }
                    case 70: { // DW_OP_lit22
                        buffer.put((byte) 70);
                        break;
                    }
                    case 71: { // DW_OP_lit23
                        buffer.put((byte) 71);
                        break;
                    }
                    case 72: { // DW_OP_lit24
                        buffer.put((byte) 72);
                        break;
                    }
                    case 73: { // DW_OP_lit25
                        buffer.put((byte) 73);
                        break;
                    }
                    case 74: { // DW_OP_lit26
                        buffer.put((byte) 74);
                        break;
                    }
                    case 75: { // DW_OP_lit27
                        buffer.put((byte) 75);
                        break;
                    }
                    case 76: { // DW_OP_lit28
                        buffer.put((byte) 76);
                        break;
                    }
                    case 77: { // DW_OP_lit29
                        buffer.put((byte) 77);
                        break;
                    }
                    case 78: { // DW_OP_lit30
                        buffer.put((byte) 78);
                        break;
                    }
                    case 79: { // DW_OP_lit31
                        buffer.put((byte) 79);
                        break;
                    }
                    case 80: { // DW_OP_reg0
                        buffer.put((byte) 80);
                        break;
                    }
                    case 81: { // DW_OP_reg1
                        buffer.put((byte) 81);
                        break;
                    }
                    case 82: { // DW_OP_reg2
                        buffer.put((byte) 82);
                        break;
                    }
                    case 83: { // DW_OP_reg3
                        buffer.put((byte) 83);
                        break;
                    }
                    case 84: { // DW_OP_reg4
                        buffer.put((byte) 84);
                        break;
                    }
                    case 85: { // DW_OP_reg5
                        buffer.put((byte) 85);
                        break;
                    }
                    case 86: { // DW_OP_reg6
                        buffer.put((byte) 86);
                        break;
                    }
                    case 87: { // DW_OP_reg7
                        buffer.put((byte) 87);
                        break;
                    }
                    case 88: { // DW_OP_reg8
                        buffer.put((byte) 88);
                        break;
                    }
                    case 89: { // DW_OP_reg9
                        buffer.put((byte) 89);
                        break;
                    }
                    case 90: { // DW_OP_reg10
                        buffer.put((byte) 90);
                        break;
                    }
                    case 91: { // DW_OP_reg11
                        buffer.put((byte) 91);
                        break;
                    }
                    case 92: { // DW_OP_reg12
                        buffer.put((byte) 92);
                        break;
                    }
                    case 93: { // DW_OP_reg13
                        buffer.put((byte) 93);
                        break;
                    }
                    case 94: { // DW_OP_reg14
                        buffer.put((byte) 94);
                        break;
                    }
                    case 95: { // DW_OP_reg15
                        buffer.put((byte) 95);
                        break;
                    }
                    case 96: { // DW_OP_reg16
                        buffer.put((byte) 96);
                        break;
                    }
                    case 97: { // DW_OP_reg17
                        buffer.put((byte) 97);
                        break;
                    }
                    case 98: { // DW_OP_reg18
                        buffer.put((byte) 98);
                        break;
                    }
                    case 99: { // DW_OP_reg19
                        buffer.put((byte) 99);
                        break;
                    }
                    case 100: { // DW_OP_reg20
                        buffer.put((byte) 100);
                        break;
                    }
                    case 101: { // DW_OP_reg21
                        buffer.put((byte) 101);
                        break;
                    }
                    case 102: { // DW_OP_reg22
                        buffer.put((byte) 102);
                        break;
                    }
                    case 103: { // DW_OP_reg23
                        buffer.put((byte) 103);
                        break;
                    }
                    case 104: { // DW_OP_reg24
                        buffer.put((byte) 104);
                        break;
                    }
                    case 105: { // DW_OP_reg25
                        buffer.put((byte) 105);
                        break;
                    }
                    case 106: { // DW_OP_reg26
                        buffer.put((byte) 106);
                        break;
                    }
                    case 107: { // DW_OP_reg27
                        buffer.put((byte) 107);
                        break;
                    }
                    case 108: { // DW_OP_reg28
                        buffer.put((byte) 108);
                        break;
                    }
                    case 109: { // DW_OP_reg29
                        buffer.put((byte) 109);
                        break;
                    }
                    case 110: { // DW_OP_reg30
                        buffer.put((byte) 110);
                        break;
                    }
                    case 111: { // DW_OP_reg31
                        buffer.put((byte) 111);
                        break;
                    }
                    // Opcodes 112 through 143 each follow the opcode with a SLEB128 offset, so
                    // 'DW_OP_breg7 -8' gives 0x77 and then 0x78.
                    case 112: { // DW_OP_breg0
                        buffer.put((byte) 112);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 113: { // DW_OP_breg1
                        buffer.put((byte) 113);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 114: { // DW_OP_breg2
                        buffer.put((byte) 114);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 115: { // DW_OP_breg3
                        buffer.put((byte) 115);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 116: { // DW_OP_breg4
                        buffer.put((byte) 116);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 117: { // DW_OP_breg5
                        buffer.put((byte) 117);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 118: { // DW_OP_breg6
                        buffer.put((byte) 118);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 119: { // DW_OP_breg7
                        buffer.put((byte) 119);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 120: { // DW_OP_breg8
                        buffer.put((byte) 120);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 121: { // DW_OP_breg9
                        buffer.put((byte) 121);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 122: { // DW_OP_breg10
                        buffer.put((byte) 122);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 123: { // DW_OP_breg11
                        buffer.put((byte) 123);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 124: { // DW_OP_breg12
                        buffer.put((byte) 124);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 125: { // DW_OP_breg13
                        buffer.put((byte) 125);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 126: { // DW_OP_breg14
                        buffer.put((byte) 126);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 127: { // DW_OP_breg15
                        buffer.put((byte) 127);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 128: { // DW_OP_breg16
                        buffer.put((byte) 128);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 129: { // DW_OP_breg17
                        buffer.put((byte) 129);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 130: { // DW_OP_breg18
                        buffer.put((byte) 130);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 131: { // DW_OP_breg19
                        buffer.put((byte) 131);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 132: { // DW_OP_breg20
                        buffer.put((byte) 132);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 133: { // DW_OP_breg21
                        buffer.put((byte) 133);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 134: { // DW_OP_breg22
                        buffer.put((byte) 134);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 135: { // DW_OP_breg23
                        buffer.put((byte) 135);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 136: { // DW_OP_breg24
                        buffer.put((byte) 136);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 137: { // DW_OP_breg25
                        buffer.put((byte) 137);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 138: { // DW_OP_breg26
                        buffer.put((byte) 138);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 139: { // DW_OP_breg27
                        buffer.put((byte) 139);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 140: { // DW_OP_breg28
                        buffer.put((byte) 140);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 141: { // DW_OP_breg29
                        buffer.put((byte) 141);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 142: { // DW_OP_breg30
                        buffer.put((byte) 142);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 143: { // DW_OP_breg31
                        buffer.put((byte) 143);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    // The register number is ULEB128, so register numbers beyond 31 can be
                    // written.
                    case 144: { // DW_OP_regx
                        buffer.put((byte) 144);
                        writeUnsignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    case 145: { // DW_OP_fbreg
                        buffer.put((byte) 145);
                        writeSignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    // Two operands in order: the register number as ULEB128 from the first
                    // parameter, then a SLEB128 offset from the second. If the second is missing,
                    // the exception comes after the register bytes are buffered, but the whole
                    // result is discarded.
                    case 146: { // DW_OP_bregx
                        buffer.put((byte) 146);
                        writeUnsignedLeb128(buffer, expectToken(tokens, 1));
                        writeSignedLeb128(buffer, expectToken(tokens, 2));
                        break;
                    }
                    // The piece size in bytes is written as ULEB128.
                    case 147: { // DW_OP_piece
                        buffer.put((byte) 147);
                        writeUnsignedLeb128(buffer, expectToken(tokens, 1));
                        break;
                    }
                    // The size operand is one unsigned byte, bounded at 0xFF.
                    case 148: { // DW_OP_deref_size
                        buffer.put((byte) 148);
                        writeUnsignedConst(buffer, 1, expectToken(tokens, 1));
                        break;
                    }
                    case 149: { // DW_OP_xderef_size
                        buffer.put((byte) 149);
                        writeUnsignedConst(buffer, 1, expectToken(tokens, 1));
                        break;
                    }
                    // Emits only its opcode byte; any parameters on the line are ignored.
                    case 150: { // DW_OP_nop
                        buffer.put((byte) 150);
                        break;
                    }
                    case 151: { // DW_OP_push_object_address
                        buffer.put((byte) 151);
                        break;
                    }
                    // call2 and call4 take 2-byte and 4-byte unsigned constants, each bounded at
                    // its width's maximum.
                    case 152: { // DW_OP_call2
                        buffer.put((byte) 152);
                        writeUnsignedConst(buffer, 2, expectToken(tokens, 1));
                        break;
                    }
                    case 153: { // DW_OP_call4
                        buffer.put((byte) 153);
                        writeUnsignedConst(buffer, 4, expectToken(tokens, 1));
                        break;
                    }
                    // Always a 4-byte operand here, regardless of targetAddressSize.
                    case 154: { // DW_OP_call_ref
                        buffer.put((byte) 154);
                        writeUnsignedConst(buffer, 4, expectToken(tokens, 1));
                        break;
                    }
                    case 155: { // DW_OP_form_tls_address
                        buffer.put((byte) 155);
                        break;
                    }
                    case 156: { // DW_OP_call_frame_cfa
                        buffer.put((byte) 156);
                        break;
                    }
                    // Two ULEB128 operands, the first parameter and then the second.
                    case 157: { // DW_OP_bit_piece
                        buffer.put((byte) 157);
                        writeUnsignedLeb128(buffer, expectToken(tokens, 1));
                        writeUnsignedLeb128(buffer, expectToken(tokens, 2));
                        break;
                    }
                    // Length-prefixed block: the first parameter is written as ULEB128 and also
                    // sets how many byte tokens follow. 'DW_OP_implicit_value 2 0x12 0x34' gives
                    // 158, 0x02, 0x12, 0x34. With fewer byte tokens than the length, expectToken
                    // throws; byte tokens beyond the length are ignored.
                    case 158: { // DW_OP_implicit_value
                        buffer.put((byte) 158);
                        long codes = writeUnsignedLeb128(buffer, expectToken(tokens, 1));
                        // i is compared with the long value returned by writeUnsignedLeb128, which
                        // is the parsed length; a zero length writes no bytes.
                        for (int i = 0; i < codes; ++i) {
                            writeUnsignedConst(buffer, 1, expectToken(tokens, i+2));
                        }
                        break;
                    }
                    // Emits only its opcode byte.
                    case 159: { // DW_OP_stack_value
                        buffer.put((byte) 159);
                        break;
                    }
                }
            }
            line = reader.readLine();
        }
        // Form the byte array
        byte[] result = new byte[buffer.position()];
        // Copies only the bytes written, since position() is their count, so the returned array is
        // exactly as long as the encoding and does not share storage with the buffer.
        System.arraycopy(buffer.array(), 0, result, 0, buffer.position());
        return result;
    }

    /**
     * Returns a set of tokens from a line
     * @param line the line to process
     * @return an array of tokens
     */
    protected String[] getTokens(String line) {
        // Trim off any comments
        int commentCharIndex = line.indexOf('@');
        // Everything from the first '@' onward is dropped, even inside a token, so 'DW_OP_lit1@x'
        // still reads as DW_OP_lit1.
        if (commentCharIndex != -1) {
            // After trimming, splitting on runs of whitespace cannot yield a leading empty token.
            // A blank remainder gives one empty string, which the caller skips.
            line = line.substring(0, commentCharIndex);
        }
        // Split around whitespace the rest
        return line.trim().split("\\s+");
    }

    /**
     * Returns the parameter at position i, where 1 is the first token after the operation name.
     * When the line is too short, it throws IllegalArgumentException naming that position.
     */
    private String expectToken(String[] tokens, int i) {
        if (i > tokens.length - 1) {
            throw new IllegalArgumentException("Expected a parameter number " + i);
        }
        return tokens[i];
    }

    /**
     * Writes the parsed value as unsigned LEB128, seven bits per byte starting from the lowest,
     * with the high bit set on every byte except the last. It returns the parsed value so
     * DW_OP_implicit_value can use it as a count.
     */
    private long writeUnsignedLeb128(ByteBuffer buffer, String token) {
        long val = parseLong(token);
        long result = val;
        // The do-while makes zero come out as one 0x00 byte rather than nothing.
        do {
            byte nextByte = (byte) (val & 0x7F); // Take low 7 bits of val
            // The unsigned shift treats a negative value as a 64-bit unsigned number, so -1
            // becomes ten bytes: nine 0xFF followed by 0x01.
            val = val >>> 7;
            if (val != 0x0) {
                nextByte |= 0x80;
            }
            buffer.put(nextByte);
        } while (val != 0x0);
        return result;
    }

    /**
     * Writes the parsed value as signed LEB128. The arithmetic shift carries the sign down, and
     * the loop ends once the remaining bits are pure sign and bit 6 of the current group already
     * matches that sign.
     */
    private void writeSignedLeb128(ByteBuffer buffer, String token) {
        long val = parseLong(token);
        for (;;) {
            byte nextByte = (byte) (val & 0x7F); // Take low 7 bits of val
            val = val >> 7;
            // Both halves of the test are needed. For 64, the group 0x40 leaves val at 0 but has
            // bit 6 set, which a reader would take as negative, so another byte follows and the
            // result is 0xC0 0x00. For -1, the group 0x7F leaves val at -1 with bit 6 set, so 0x7F
            // alone ends it.
            if ( ((val == 0x0) && ((nextByte & 0x40) == 0x0)) ||
                    ((val == -1 && ((nextByte & 0x40) != 0x0))) )
            {
                buffer.put(nextByte);
                break;
            }
            // Set the continuation bit to mark that more bytes follow.
            nextByte |= 0x80;
            buffer.put(nextByte);
        }
    }

    /**
     * Only the upper bound is checked, so negative tokens reach the casts, which keep the low
     * bytes in two's complement; -2 at width 2 becomes the short 0xFFFE. Widths other than 1, 2, 4
     * and 8 throw IllegalArgumentException.
     */
    private void writeSignedConst(ByteBuffer buffer, int length, String token) {
        long val = parseLong(token);
        switch (length) {
            case 1: {
                if (val > 0xFF) {
                    throw new IllegalArgumentException(token + " exceeds 0xFF");
                }
                writeEndian(buffer, new byte[] {(byte)(val)});
                break;
            }
            case 2: {
                if (val > 0xFFFF) {
                    throw new IllegalArgumentException(token + " exceeds 0xFFFF");
                }
                // The cast keeps only the low 16 bits before ByteManipulator turns the short into
                // bytes.
                writeEndian(buffer, ByteManipulator.bytesFromShort((short)(val)));
                break;
            }
            case 4: {
                // The long literal matters: as an int, 0xFFFFFFFF is -1, and every positive value
                // would then fail the check.
                if (val > 0xFFFFFFFFL) {
                    throw new IllegalArgumentException(token + " exceeds 0xFFFFFFFF");
                }
                writeEndian(buffer, ByteManipulator.bytesFromInt((int)val));
                break;
            }
            case 8: {
                writeEndian(buffer, ByteManipulator.bytesFromLong(val));
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid length for signed const");
            }
        }
    }

    /**
     * reverseEndian's return value is not used, so what gets written is data as left after that
     * call. One-element arrays come out the same either way.
     */
    private void writeEndian(ByteBuffer buffer, byte[] data) {
        if (isLittleEndian) {
            ByteManipulator.reverseEndian(data.length, data);
        }
        // The bytes land at the buffer's current position, directly after the opcode and any
        // earlier operands of the same line.
        buffer.put(data);
    }

    /**
     * Checks the parsed value against the maximum for the width, then hands the low bytes to
     * writeEndian. Width 8 is unchecked and other widths throw IllegalArgumentException. Negative
     * tokens are below every bound, so -1 at width 1 is written as 0xFF.
     */
    private void writeUnsignedConst(ByteBuffer buffer, int length, String token) {
        long val = parseLong(token);
        switch (length) {
            case 1: {
                if (val > 0xFF) {
                    throw new IllegalArgumentException(token + " exceeds 0xFF");
                }
                writeEndian(buffer, new byte[] {(byte)(val)});
                break;
            }
            case 2: {
                if (val > 0xFFFF) {
                    throw new IllegalArgumentException(token + " exceeds 0xFFFF");
                }
                writeEndian(buffer, ByteManipulator.bytesFromShort((short)(val)));
                break;
            }
            case 4: {
                if (val > 0xFFFFFFFFL) {
                    throw new IllegalArgumentException(token + " exceeds 0xFFFFFFFF");
                }
                writeEndian(buffer, ByteManipulator.bytesFromInt((int)val));
                break;
            }
            case 8: {
                writeEndian(buffer, ByteManipulator.bytesFromLong(val));
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid length for signed const");
            }
        }
    }

    /**
     * Parses a numeric operand by its prefix: 0x means hex, 0b binary, a leading 0 followed by
     * more digits octal, and anything else decimal with an optional minus sign. Failures surface
     * as NumberFormatException, a subclass of IllegalArgumentException, so callers see bad numbers
     * like any other syntax error.
     */
    protected long parseLong(String token) {
        long val;
        if (token.startsWith("0x")) {
            // A full 16-digit hex value is split into two 8-digit halves, because Long.parseLong
            // rejects hex above Long.MAX_VALUE. For 0xFFFFFFFFFFFFFFFF both halves are 0xFFFFFFFF,
            // and they combine to -1.
            if (token.length() == 18) {
                long msb = Long.parseLong(token.substring(2,10), 16);
                long lsb = Long.parseLong(token.substring(10), 16);
                val = (msb << 32 | lsb);
            } else {
                // Shorter hex strings parse directly. A minus sign must come after the prefix, as
                // in 0x-10, because -0x10 does not start with 0x and fails in the decimal branch.
                val = Long.parseLong(token.substring(2), 16);
            }
        } else if (token.startsWith("0b")) {
            // 0b101 gives 5.
            val = Long.parseLong(token.substring(2), 2);
        } else if (token.startsWith("0") && token.length() > 1) {
            // The leading 0 is dropped and the rest read in base 8, so 017 is 15 and 08 throws.
            // The length test keeps a lone 0 in the decimal branch.
            val = Long.parseLong(token.substring(1), 8);
        } else {
            // Plain decimal, such as -8 or 42.
            val = Long.parseLong(token, 10);
        }
        return val;
    }

    /**
     * Addresses reuse the unsigned constant writer at the configured width, so they get the same
     * range checks and byte handling as const operands.
     */
    private void writeAddrParam(ByteBuffer buffer, String token) {
        writeUnsignedConst(buffer, targetAddressSize, token);
    }
}
