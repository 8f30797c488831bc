/*
 * Runs a DWARF line-number program from a LineTable's instruction buffer as a state machine, and
 * each row it emits goes to LineTable.addRow, which loads it into the source location table for
 * the image symbol. evaluate rewinds the buffer and calls reset with the buffer's base address,
 * then reads one opcode at a time until the buffer is exhausted. Extended, standard and special
 * opcodes update the register fields shared with reset, and copy, special opcodes and
 * end-of-sequence append rows. Unless the section sits at zero, a sequence stops emitting rows
 * once its address equals the base address.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.imagereader.nelf.dwarf.line.LineTable;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;

import java.io.IOException;

/**
 * DWARF line machine decoder.
 */
public class DwarfLineMachine {
    /**
     * Current address register: addOffset advances it, and DW_LNE_set_address replaces it
     * outright.
     */
    protected IAddress address;
    protected long opIndex;
    /**
     * File index register: reset sets it to 1 and DW_LNS_set_file overwrites it.
     */
    protected long file;
    protected long line;
    protected long column;
    protected boolean isStmt;
    protected boolean basicBlock;
    protected boolean endSequence;
    protected boolean prologueEnd;
    protected boolean epilogueBegin;
    protected long isa;
    /**
     * Once set, this stays true until reset, so every later row of the same sequence is dropped,
     * including its end-of-sequence row.
     */
    protected boolean ignore;
    /**
     * Cleared by reset and again after each row appended by copy or a special opcode, so a
     * discriminator applies to one row only.
     */
    protected long discriminator;

    protected LineTable lineTable;
    protected IImageSymbol imageSymbol;
    protected ISourceLocationTable sourceLocationTable;
    /**
     * Byte width of the operand read by DW_LNE_set_address.
     */
    private final int sizeOfAddress;
    /**
     * When true, the base-address check that sets ignore is skipped, so rows at the base address
     * are kept.
     */
    private final boolean sectionAtZero;

    /**
     * Constructor
     * @param lineTable the LineTable to use for the table decoding
     * @param imageSymbol the image symbol containing the line table
     * @param sourceLocationTable a table into which to load the parsed line table rows
     * @param sizeOfAddress the size of an address in bytes
     * @param sectionAtZero whether the executable section is at base address 0 
     */
    public DwarfLineMachine(LineTable lineTable, IImageSymbol imageSymbol, ISourceLocationTable sourceLocationTable, int sizeOfAddress, boolean sectionAtZero) {
        this.sizeOfAddress = sizeOfAddress;
        this.lineTable = lineTable;
        this.imageSymbol = imageSymbol;
        this.sourceLocationTable = sourceLocationTable;
        this.sectionAtZero = sectionAtZero;
    }
    
    /**
     * Puts every register back to its start value, and also clears ignore for the next sequence.
     */
    protected void reset(IAddress baseAddress) {
        address = baseAddress;
        opIndex = 0;
        file = 1;
        line = 1;
        column = 0;
        // The header's default_is_stmt counts as true when it is non-zero.
        isStmt = (lineTable.getDefaultIsStmt() != 0);
        basicBlock = false;
        endSequence = false;
        prologueEnd = false;
        epilogueBegin = false;
        isa = 0;
        ignore = false;
        discriminator = 0;
    }

    /**
     * Evaluate the instructions
     * @throws DebugException if there is an error with the addressing
     * @throws IOException if the instructions cannot be read
     */
    public void evaluate() throws DebugException, IOException {
        //
        // NOTE: The order of fields in the instructions, when there are more than
        // one, is based on these items appearing in the DWARF 4 standard.
        //
        lineTable.getInstructions().position(0);
        // The base address is both the starting address of every sequence and the marker compared
        // against to decide whether rows are ignored.
        IAddress baseAddress = lineTable.getInstructions().getBaseAddress();
        reset(baseAddress);
        while (lineTable.getInstructions().hasMore()) {
            int op = lineTable.getInstructions().readUnsignedByte();
            // A zero byte introduces an extended opcode, laid out as a ULEB128 length and then the
            // sub-opcode and its operands.
            if (op == 0) {
                // Extended opcode
                long len = lineTable.getInstructions().readUnsignedLEB128();
                // next is where the sub-opcode starts, so next + len is the end of the
                // instruction; for example, len 3 at next 10 resumes at 13.
                long next = lineTable.getInstructions().position();
                op = lineTable.getInstructions().readUnsignedByte();
                switch (op) {
                    case DwarfLineConstants.DW_LNE_END_SEQUENCE: {
                        endSequence = true;
                        if (!sectionAtZero) {
                            // If the address is at the base address, ignore latches on for the
                            // rest of the sequence.
                            ignore = address.equals(baseAddress) || ignore;
                        }                        
                        if (!ignore) {
                            lineTable.addRow(sourceLocationTable, address, opIndex,
                                    imageSymbol, file, line, column, isStmt,
                                    endSequence, discriminator);
                        }
                        // The registers are reset so the following sequence starts from the
                        // defaults.
                        reset(baseAddress);
                        break;
                    }
                    case DwarfLineConstants.DW_LNE_SET_ADDRESS: {
                        // Sets an absolute address, which lets a sequence start away from the base
                        // address.
                        address = lineTable.getInstructions().readAddress(sizeOfAddress);
                        break;
                    }
                    case DwarfLineConstants.DW_LNE_DEFINE_FILE: {
                        // This local variable shadows the file register; the entry is passed to
                        // defineFile and the file register is left unchanged.
                        String file =  lineTable.getInstructions().readString();
                        long dirIndex =  lineTable.getInstructions().readUnsignedLEB128();
                        long lastModTime =  lineTable.getInstructions().readUnsignedLEB128();
                        long fileLength =  lineTable.getInstructions().readUnsignedLEB128();
                        
                        lineTable.defineFile(sourceLocationTable, imageSymbol, file, dirIndex, lastModTime, fileLength);
                        break;
                    }
                    case DwarfLineConstants.DW_LNE_SET_DISCRIMINATOR: {
                        discriminator = lineTable.getInstructions().readUnsignedLEB128();
                        break;
                    }
                    default: { // skip over the remaining op bytes
                        // Known sub-opcodes consume their own operands; any other jumps to next +
                        // len, which keeps the reader aligned.
                        lineTable.getInstructions().position((int)(next + len));
                        break;
                    }
                }
            } else {
                // Standard opcode
                if (op < lineTable.getOpcodeBase()) {
                    // Opcodes below the opcode base are standard opcodes. Anything at or above it
                    // is a special opcode.
                    switch (op) {
                        case DwarfLineConstants.DW_LNS_COPY: {
                            if (!sectionAtZero) {
                                ignore = address.equals(baseAddress) || ignore;
                            }                        
                            // The row records the current register values as they stand.
                            if (!ignore) {
                                lineTable.addRow(sourceLocationTable, address, opIndex,
                                        imageSymbol, file, line, column, isStmt,
                                        endSequence, discriminator);
                            }
                            // A row was just appended, so the per-row flags are cleared. The
                            // discriminator is cleared as well.
                            basicBlock = false;
                            discriminator = 0;
                            prologueEnd = false;
                            epilogueBegin = false;
                            break;
                        }
                        case DwarfLineConstants.DW_LNS_ADVANCE_PC: {
                            long operationAdvance = lineTable.getInstructions().readUnsignedLEB128();
                            // The operand is scaled by the minimum instruction length; for
                            // example, 3 with a length of 4 advances the address by 12 bytes.
                            address = address.addOffset(operationAdvance * lineTable.getMinimumInstructionLength());
                            break;
                        }
                        case DwarfLineConstants.DW_LNS_ADVANCE_LINE: {
                            // The operand is signed, so the line can move backwards.
                            line += lineTable.getInstructions().readSignedLEB128();
                            break;
                        }
                        case DwarfLineConstants.DW_LNS_SET_FILE: {
                            file = lineTable.getInstructions().readUnsignedLEB128();
                            break;
                        }
                        case DwarfLineConstants.DW_LNS_SET_COLUMN: {
                            column = lineTable.getInstructions().readUnsignedLEB128();
                            break;
                        }
                        case DwarfLineConstants.DW_LNS_NEGATE_STMT: {
                            isStmt = !isStmt;
                            break;
                        }
                        case DwarfLineConstants.DW_LNS_SET_BASIC_BLOCK: {
                            basicBlock = true;
                            break;
                        }
                        case DwarfLineConstants.DW_LNS_CONST_ADD_PC: {
                            // This gives the address advance of special opcode 255 without a line
                            // change or a row. For example, with opcode base 13 and line range 14,
                            // 242 / 14 = 17 units.
                            long adjust = 255 - lineTable.getOpcodeBase();
                            long operationAdvance = adjust / lineTable.getLineRange();
                            address = address.addOffset(operationAdvance * lineTable.getMinimumInstructionLength());
                            break;
                        }
                        case DwarfLineConstants.DW_LNS_FIXED_ADVANCE_PC: {
                            // The two-byte operand is added as is, with no scaling by the minimum
                            // instruction length.
                            int advance = lineTable.getInstructions().read2UnsignedBytes();
                            address = address.addOffset(advance);
                            break;
                        }
                        case DwarfLineConstants.DW_LNS_SET_PROLOGUE_END: {
                            prologueEnd = true;
                            break;
                        }
                        case DwarfLineConstants.DW_LNS_SET_EPILOGUE_BEGIN: {
                            epilogueBegin = true;
                            break;
                        }
                        case DwarfLineConstants.DW_LNS_SET_ISA: {
                            isa = lineTable.getInstructions().readUnsignedLEB128();
                            break;
                        }
                        default: {
                            // skip-over DWARF3 opcodes we dont understand, with the LEB128
                            // operands the header gives them
                            for (int i = 0; i < lineTable.standardOpcodeLengths[op - 1]; i++) {
                                lineTable.getInstructions().readUnsignedLEB128();
                            }
                            break;
                        }
                    }
                } else {
                    // Special opcode
                    long adjust = op - lineTable.getOpcodeBase();
                    // For example, with opcode base 13, line range 14 and op 75, adjust is 62 and
                    // the address advance is 62 / 14 = 4 units.
                    long operationAdvance = adjust / lineTable.getLineRange();

                    // Continuing that example with line base -5, the line increment is -5 + 62 %
                    // 14 = 1.
                    long lineIncrement = lineTable.getLineBase() + (adjust % lineTable.getLineRange());
                    address = address.addOffset(operationAdvance * lineTable.getMinimumInstructionLength());
                    line += lineIncrement;
                    if (!sectionAtZero) {
                        ignore = address.equals(baseAddress) || ignore;
                    }
                    if (!ignore) {
                        lineTable.addRow(sourceLocationTable, address, opIndex,
                            imageSymbol, file, line, column, isStmt,
                            endSequence, discriminator);
                    }
                    // As with copy, the per-row flags and the discriminator are cleared after the
                    // row.
                    basicBlock = false;
                    discriminator = 0;
                    prologueEnd = false;
                    epilogueBegin = false;
                }
            }
        }
    }
}
