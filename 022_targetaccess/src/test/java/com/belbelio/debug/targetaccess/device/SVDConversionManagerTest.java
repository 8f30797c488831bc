/*
 * Converts a small SVD file through SVDConversionManager and checks the peripherals it yields: how
 * derivedFrom, dim and bitRange expand, and when an earlier conversion is reused or redone.
 * describe turns the result into one line per register, with its address, size in bytes, access,
 * reset value and each field's bit range. The manager works in the same temporary folder that
 * holds the SVD, so the test can overwrite uart.tcf there and then see whether the next call reads
 * that file or converts the SVD again.
 */
package com.belbelio.debug.targetaccess.device;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.configdatabase.interfaces.IBitRange;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.interfaces.ISpecialFunctionRegister;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SVDConversionManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A little-endian memory map with no regions and no TrustZone, used for every getPeripherals
     * call; getMemoryRegion returns null for any id.
     */
    private static final IMemoryMap NO_REGIONS = new IMemoryMap()
    {
        @Override
        public Collection<IMemoryRegion> getMemoryRegions()
        {
            return Collections.emptyList();
        }

        @Override
        public IMemoryRegion getMemoryRegion(String id)
        {
            return null;
        }

        @Override
        public boolean supportsTrustzone()
        {
            return false;
        }

        @Override
        public ByteOrder getEndianess()
        {
            return ByteOrder.LE;
        }
    };

    /**
     * One device with 32-bit read-write defaults. UART0 holds CR at offset 4, with EN given by
     * bitOffset and bitWidth and MODE by bitRange, and a DATA%s array of two 16-bit read-only
     * registers 4 bytes apart. UART1 takes UART0's registers at its own base address.
     */
    private static final String SVD = "<device><name>D</name><size>32</size><access>read-write</access><peripherals>"
            + "<peripheral><name>UART0</name><baseAddress>0x40001000</baseAddress><registers>"
            + "<register><name>CR</name><addressOffset>0x4</addressOffset><resetValue>0x1</resetValue><fields>"
            + "<field><name>EN</name><bitOffset>0</bitOffset><bitWidth>1</bitWidth></field>"
            + "<field><name>MODE</name><bitRange>[5:4]</bitRange></field></fields></register>"
            + "<register><dim>2</dim><dimIncrement>4</dimIncrement><name>DATA%s</name><addressOffset>0x10</addressOffset>"
            + "<size>16</size><access>read-only</access></register>"
            + "</registers></peripheral>"
            + "<peripheral derivedFrom=\"UART0\"><name>UART1</name><baseAddress>0x40002000</baseAddress></peripheral>"
            + "</peripherals></device>";

    /**
     * Peripherals are the register lists below the top-level list, and each register is cast to
     * ISpecialFunctionRegister for its absolute address.
     */
    private static String describe(IRegisterList peripherals) throws Exception
    {
        StringBuilder text = new StringBuilder();
        for (IRegisterList peripheral : peripherals.getRegisterLists())
        {
            for (IRegister register : peripheral.getRegisters())
            {
                text.append(peripheral.getCanonicalName()).append('.').append(register.getCanonicalName())
                        .append(String.format("@%x/%d/%s/%s", ((ISpecialFunctionRegister) register).getAddress().getAddress(),
                                register.getSizeInBytes(), register.getAccessType(), register.getResetValue()));
                for (IRegisterField field : register.getRegisterFields())
                {
                    for (IBitRange range : field.getFieldDefinition())
                    {
                        // Prints the last bit before the first, so MODE's bitRange [5:4] reads
                        // back as [5:4], and EN, at offset 0 with width 1, as [0:0].
                        text.append(String.format(" %s[%d:%d]", field.getCanonicalName(), range.getLast(), range.getFirst()));
                    }
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    /** An SVD is converted once; it is converted again only once it changes. */
    @Test
    public void readsPeripheralsOfSvdFiles() throws Exception
    {
        File svd = tmp.newFile("uart.svd");
        Files.write(svd.toPath(), SVD.getBytes(StandardCharsets.UTF_8));

        // Addresses are base plus offset, so CR is 0x40001000 + 0x4 = 0x40001004, and DATA1 is
        // 0x40001000 + 0x10 + 1 * 4 = 0x40001014. CR takes the device's 32-bit size (4 bytes) and
        // access. DATA is set to 16 bits (2 bytes) and has no reset value, so it shows null.
        assertEquals("UART0.CR@40001004/4/READ_WRITE/1 EN[0:0] MODE[5:4]\n"
                + "UART0.DATA0@40001010/2/READ_ONLY/null\n"
                + "UART0.DATA1@40001014/2/READ_ONLY/null\n"
                + "UART1.CR@40002004/4/READ_WRITE/1 EN[0:0] MODE[5:4]\n"
                + "UART1.DATA0@40002010/2/READ_ONLY/null\n"
                + "UART1.DATA1@40002014/2/READ_ONLY/null\n",
                describe(SVDConversionManager.getInstance(tmp.getRoot()).getPeripherals(svd, NO_REGIONS)));

        // Replaces uart.tcf in the manager's folder with a board that has no peripherals. The
        // empty result below shows that the unchanged SVD was not converted again but read back
        // from this file.
        File tcf = new File(tmp.getRoot(), "uart.tcf");
        Files.write(tcf.toPath(), "<boards><board/></boards>".getBytes(StandardCharsets.UTF_8));
        assertEquals("", describe(SVDConversionManager.getInstance(tmp.getRoot()).getPeripherals(svd, NO_REGIONS)));

        // Moving UART1's base address changes the SVD, so this call must convert it again. Line
        // index 3 is UART1.CR, now at 0x40003000 + 0x4.
        Files.write(svd.toPath(), SVD.replace("0x40002000", "0x40003000").getBytes(StandardCharsets.UTF_8));
        assertEquals("UART1.CR@40003004/4/READ_WRITE/1 EN[0:0] MODE[5:4]\n",
                describe(SVDConversionManager.getInstance(tmp.getRoot()).getPeripherals(svd, NO_REGIONS)).split("\n")[3] + "\n");
    }
}
