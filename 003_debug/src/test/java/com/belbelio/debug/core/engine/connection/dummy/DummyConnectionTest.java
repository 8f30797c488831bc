/*
 * Exercises the dummy target and parts of the ARM target support on it: demand-allocated memory,
 * Intel HEX loading, memory-mapped registers, cleanup after a failed function call, the v8 flash
 * data buffer, short-descriptor translation table walks and veneer detection. Most tests use the
 * little-endian connection that connect() builds from the root connection's first discovered
 * device; the function call and flash tests build their own connections from an M-profile and a
 * combined Oban and ARM target.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.debug.core.engine.connection.dummy.mprofile.DummyMProfileTargetConnection;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.MutableMemoryTableProperties;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.core.targetabstraction.arm.ARMVeneerDetector;
import com.belbelio.debug.core.targetabstraction.arm.registers.CP15RegisterNames;
import com.belbelio.debug.core.targetabstraction.arm.v7a.V7AMMUControl;
import com.belbelio.debug.core.targetabstraction.oban.ObanAndARMTargetAbstraction;
import com.belbelio.debug.core.targetabstraction.oban.dummy.DummyObanAndARMTargetConnection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The built-in dummy target, set up as the command line program does with
 * USE_CONNECTIONLESS_CONNECTION.
 */
public class DummyConnectionTest {

    private DummyConnection connection;
    private IExecutionContext execContext;
    private IMemoryAccess memory;

    /**
     * The memory access property is set after the root connects but before the DummyConnection is
     * built from the first discovered device and connected with the same properties.
     */
    @Before
    public void connect() throws Exception {
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        connection.connect(properties);
        execContext = connection.getExecutionContextSupport().listAllExecutionContexts().get(0);
        memory = connection.getDataMemoryAccess();
    }

    /**
     * Parses address text in the first execution context of the default connection, so it suits
     * only tests using that connection.
     */
    private IAddress address(String text) throws Exception {
        return connection.getAddressFactory().createAddress(execContext, text);
    }

    @Test
    public void memoryIsAllocatedOnDemandAndReadBack() throws Exception {
        memory.writeMemory(execContext, address("0x100"), new byte[] { 1, 2, 3, 4 });
        memory.writeMemory(execContext, address("0x108"), new byte[] { 9, 10 });
        // spans both blocks and the hole between them
        memory.writeMemory(execContext, address("0x102"), new byte[] { 5, 6, 7, 8, 0, 0, 11 });
        // Trace: 0x100-0x103 get 1,2,3,4 and 0x108-0x109 get 9,10; the seven bytes at 0x102
        // overwrite 0x102-0x108 with 5,6,7,8,0,0,11, leaving 0x100-0x101 and 0x109 as first
        // written, hence 1,2,5,6,7,8,0,0,11,10.
        assertArrayEquals(new byte[] { 1, 2, 5, 6, 7, 8, 0, 0, 11, 10 }, memory.readMemory(execContext, address("0x100"), 10));
    }

    @Test
    public void intelHexImageIsLoadedIntoMemory() throws Exception {
        File hex = File.createTempFile("image", ".hex");
        hex.deleteOnExit();
        // Records: four data bytes 01 02 03 04 at offset 0; a type 04 record setting the upper
        // address half to 0x000A; two bytes AA BB at offset 0x0010, so at 0xA0010; and the
        // end-of-file record.
        Files.write(hex.toPath(), (":0400000001020304F2\n"
                + ":02000004000AF0\n"
                + ":02001000AABB89\n"
                + ":00000001FF\n").getBytes(StandardCharsets.US_ASCII));
        connection.getImageControl().loadImage(execContext, new NullProgressMonitor(), hex, null, null);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, memory.readMemory(execContext, address("0x0"), 4));
        assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB }, memory.readMemory(execContext, address("0xA0010"), 2));
    }

    @Test
    public void memoryMappedRegisterReadsOnlyItsOwnWord() throws Exception {
        connection.addMemoryMappedRegisters(address("0x2000"));
        memory.writeMemory(execContext, address("0x2000"), new byte[] { 0x12, 0x34, 0x56, 0x78, 1, 2, 3, 4, 5, 6, 7, 8 });
        // The word written at 0x2000 is what the register yields, though eight more bytes follow
        // it in the same write.
        assertEquals(0x12345678L, connection.getExpressionEvaluator()
                .evaluate("$Mem1", connection.getSymbolContext(execContext)).readTypedAsLong(execContext));
    }

    @Test
    public void failedFunctionCallSetupRestoresStackAndDeletesItsBreakpoint() throws Exception {
        // The M-profile dummy core has no CONTROL register, so setting up the call fails
        DummyConnection mProfile = new DummyConnection(new DummyMProfileTargetConnection());
        // Uses the M-profile connection's own first context and address factory, not the shared
        // fixture.
        IExecutionContext context = mProfile.getExecutionContextSupport().listAllExecutionContexts().get(0);
        IRegister sp = mProfile.getRegisterContext(context).findRegister(ARMRegisterNames.SP);
        // A known stack pointer before the call lets the test see that the failed setup puts it
        // back.
        sp.setValueAsLong(context, 0x2000);
        try {
            mProfile.getTargetAbstraction().getFunctionCall().call(context,
                    mProfile.getAddressFactory().createAddress(context, "0x100"), null, Arrays.asList(1L), 100, null);
            // Reached only if the call returns normally; the expected RegisterNotFoundException is
            // caught and ignored.
            fail("the call ran without a CONTROL register");
        } catch (RegisterNotFoundException expected) {
        }
        assertEquals(0x2000, sp.getValueAsLong(context));
        // Nothing the call set up may remain: the stack pointer reads 0x2000 again and the
        // breakpoint list is empty.
        assertTrue(mProfile.getBreakpointControl().listBreakpoints().isEmpty());
    }

    @Test
    public void v8TargetKeepsItsFlashDataBuffer() throws Exception {
        DummyConnection v8 = new DummyConnection(new DummyObanAndARMTargetConnection());
        ObanAndARMTargetAbstraction flash = (ObanAndARMTargetAbstraction) v8.getTargetAbstraction();
        // A 256-byte range from address 0 to 0xFF in the 64-bit virtual space; the getter must
        // return an equal range.
        IAddress start = v8.getAddressFactory().getZeroAddress(ARMAddressSpaces.VIRTUAL64);
        IAddressRange range = AddressRangeFactory.getAddressRange(start, start.addOffset(0xFF));
        flash.setDataBuffer(range);
        assertEquals(range, flash.getDataBuffer());
    }

    @Test
    public void virtualAddressesResolveThroughTheTranslationTables() throws Exception {
        IRegisterGroup group = connection.getRegisterTable().listRegisterSets().iterator().next().getRootRegisterGroup();
        // TTBCR.N = 1, TTBR0 with a flag bit set, TTBR1
        long[] values = { 1, 0x6001, 0x20000 };
        IRegisterName[] names = { CP15RegisterNames.CP15_TTBCR, CP15RegisterNames.CP15_TTBR0, CP15RegisterNames.CP15_TTBR1 };
        // Each CP15 register is created, added to the root group of the first register set, then
        // set, pairing names[n] with values[n].
        for (int n = 0; n < names.length; n++) {
            IRegister register = new DummyRegister(connection, names[n]);
            group.addRegister(register);
            register.setValueAsLong(execContext, values[n]);
        }
        // The tables lie in physical memory, which the dummy target does not map by itself
        IAddress physical = connection.getAddressFactory().getZeroAddress(ARMAddressSpaces.PHYSICAL);
        MutableMemoryTableProperties readWrite = new MutableMemoryTableProperties();
        readWrite.setProperty(MemoryTableProperties.READ_ACCESS, true);
        readWrite.setProperty(MemoryTableProperties.WRITE_ACCESS, true);
        // Maps the whole physical space read-write through the target connection's memory access.
        connection.getMemoryContext().getMemoryManager().createAutoRegion(AddressRangeFactory.getAddressRange(physical,
                connection.getAddressFactory().getMaxAddress(ARMAddressSpaces.PHYSICAL)),
                readWrite, connection.getTargetConnection().getMemoryAccess());
        // Only written memory reads back, so both tables are cleared first
        memory.writeMemory(execContext, physical.addOffset(0x4000), new byte[0x4000]);
        // Zeroes 0x4000-0x7FFF, the full 16KB TTBR0 table used once TTBCR.N is 0, which also holds
        // the 8KB table at 0x6000, and 0x20000-0x23FFF for TTBR1.
        memory.writeMemory(execContext, physical.addOffset(0x20000), new byte[0x4000]);
        // TTBR0 (an 8KB table at 0x6000): entry 3 is a section mapping 0x00300000 to 0x80000000
        memory.writeMemory32(execContext, physical.addOffset(0x600C), 0x80000002L);
        // TTBR1: entries 0x800 to 0x80F hold one supersection mapping 0x80000000 to 0x40000000
        for (int entry = 0x800; entry < 0x810; entry++) {
            // Entry n sits at 0x20000 + n * 4; 0x40040002 has bit 18 set, making it a supersection
            // with base 0x40000000, repeated in all sixteen entries as the format requires.
            memory.writeMemory32(execContext, physical.addOffset(0x20000 + entry * 4), 0x40040002L);
        }
        // The dummy has no PA register, so the translation tables are walked
        V7AMMUControl mmu = new V7AMMUControl(connection);
        // 0x00312345 is below 0x80000000, so TTBR0: index 0x003 reads the entry at 0x6000 + 3 * 4
        // = 0x600C, whose base 0x80000000 plus offset 0x12345 gives 0x80012345.
        assertEquals(0x80012345L, mmu.resolvePhysicalAddress(execContext, address("0x00312345")).getAddress());
        // 0x80A12345 is at or above 0x80000000, so TTBR1: index 0x80A reads 0x40040002, and base
        // 0x40000000 plus the low 24 bits 0xA12345 gives 0x40A12345.
        assertEquals(0x40A12345L, mmu.resolvePhysicalAddress(execContext, address("0x80A12345")).getAddress());
        // With TTBCR.N = 0, TTBR0 alone maps everything through a 16KB table at 0x4000
        connection.getRegisterContext(execContext).findRegister(CP15RegisterNames.CP15_TTBCR).setValueAsLong(execContext, 0);
        mmu = new V7AMMUControl(connection);
        // Base 0x6001 with its low 14 bits cleared is 0x4000; index 0x803 reads 0x4000 + 0x803 * 4
        // = 0x600C, the same section entry, so the result is again 0x80012345.
        assertEquals(0x80012345L, mmu.resolvePhysicalAddress(execContext, address("0x80312345")).getAddress());
        // Index 0x80A reads 0x4000 + 0x80A * 4 = 0x6028, still zero from the clearing, so the walk
        // finds no mapping and returns null.
        assertNull(mmu.resolvePhysicalAddress(execContext, address("0x80A12345")));
        // Given a PA register, the core's own translation is used: PAR holds the address from bit 12
        group.addRegister(new DummyRegister(connection, CP15RegisterNames.CP15_VA_CW_USER_READ));
        IRegister par = new DummyRegister(connection, CP15RegisterNames.CP15_PA);
        group.addRegister(par);
        par.setValueAsLong(execContext, 0x40001000L);
        // PAR 0x40001000 gives the page 0x40001000 from bits 12 up, and the address's low 12 bits
        // 0xA34 complete 0x40001A34.
        assertEquals(0x40001A34L, mmu.resolvePhysicalAddress(execContext, address("0x80001A34")).getAddress());
    }

    @Test
    public void armVeneersLeadToTheirBranchTargets() throws Exception {
        ARMVeneerDetector detector = new ARMVeneerDetector(connection, (ARMTargetAbstraction) connection.getTargetAbstraction());
        // bge with a word offset of 0x10: the target is the branch address + 8 + 0x40
        memory.writeMemory32(execContext, address("0x1000"), 0xAA000010L);
        // 0xAA000010 holds condition 0xA (GE) and a 24-bit offset of 0x10 words: 0x1000 + 8 + 0x10
        // * 4 = 0x1048.
        assertEquals(0x1048L, detector.getVeneerAddress(execContext, address("0x1000")).getAddress());
        // add ip, pc, #0; add ip, pc, ip; ldr pc, [ip, #0] and the destination word after them
        long[] veneer = { 0xE28FC000L, 0xE08FC00CL, 0xE59CF000L, 0x8000L };
        for (int word = 0; word < veneer.length; word++) {
            memory.writeMemory32(execContext, address("0x2000").addOffset(word * 4), veneer[word]);
        }
        // The detector is expected to return the destination word, 0x8000, stored right after the
        // three instructions at 0x200C.
        assertEquals(0x8000L, detector.getVeneerAddress(execContext, address("0x2000")).getAddress());
    }
}
