/*
 * Runs a DWARF line-number program through DwarfLineMachine into a SourceLocationTable and checks
 * the rows it records. The LineTable header fields are set by hand. The machine then evaluates the
 * instruction buffer, whose base address is 0x8000, and the test queries the table by source
 * position.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.core.engine.sources.SourceFileName;
import com.belbelio.debug.core.engine.sources.SourceLocationTable;
import com.belbelio.debug.core.engine.sources.SourcePosition;
import com.belbelio.debug.core.imagereader.nelf.dwarf.line.LineTable;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;

import java.nio.ByteOrder;
import java.util.List;

import org.junit.Test;

public class DwarfLineMachineTest {

    /**
     * The header declares opcode 13 as a standard opcode with one operand; the program uses it,
     * then advances the line by 4 and copies a row.
     */
    @Test
    public void extraStandardOpcodeOperandIsSkipped() throws Exception {
        LineTable lineTable = new LineTable();
        lineTable.minimumInstructionLength = 2;
        lineTable.defaultIsStmt = 1;
        lineTable.lineBase = -5;
        lineTable.lineRange = 14;
        // With opcodeBase 14, opcodes 1 to 13 are standard, and the lengths array holds one
        // operand count for each of them, so its last entry, 1, belongs to opcode 13.
        lineTable.opcodeBase = 14;
        lineTable.standardOpcodeLengths = new short[] {0, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1, 1};
        SourceFileName file = new SourceFileName("prog.c");
        lineTable.fileNames.add(file);
        lineTable.instructions = new DwarfBuffer(new byte[] {13, 5, DwarfLineConstants.DW_LNS_ADVANCE_LINE, 4,
                DwarfLineConstants.DW_LNS_COPY}, ByteOrder.LITTLE_ENDIAN, ARMAddressSpaces.PHYSICAL.createAddress(0x8000));
        SourceLocationTable table = new SourceLocationTable();

        new DwarfLineMachine(lineTable, null, table, 4, true).evaluate();

        List<ISourceLocation> rows = table.findSourceLocationsBySourcePosition(null, new SourcePosition(file, 5, 0), null);
        assertEquals(1, rows.size());
        assertEquals(5, rows.get(0).getSourcePosition().getLine());
        assertEquals(ARMAddressSpaces.PHYSICAL.createAddress(0x8000), rows.get(0).getAddress());
    }
}
