package com.belbelio.debug.core.engine.sources;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;

import java.util.List;

import org.junit.Test;

public class SourceLocationTableTest {

    /**
     * From a line with no code, the next position is the first line after it that has code.
     */
    @Test
    public void nextPositionFromLineWithoutCode() throws Exception {
        SourceFileName file = new SourceFileName("prog.c");
        SourceLocationTable table = new SourceLocationTable();
        table.addSourceLocation(new SourceLocation(null, ARMAddressSpaces.PHYSICAL.createAddress(0x8000), file, 5, 0, true, false));
        table.addSourceLocation(new SourceLocation(null, ARMAddressSpaces.PHYSICAL.createAddress(0x8004), file, 7, 0, true, false));
        table.addSourceLocation(new SourceLocation(null, ARMAddressSpaces.PHYSICAL.createAddress(0x8008), file, 9, 0, true, false));

        List<ISourceLocation> next = table.findNextSourceLocationsBySourcePosition(null, new SourcePosition(file, 6, 0), null);
        assertEquals(7, next.get(0).getSourcePosition().getLine());
    }
}
