/*
 * Gives read, write, read-list, download and fill access to memory through inherited memory
 * primitives. Each call splits a 64-bit address into a page and a 32-bit address, and builds an
 * access rule from m_Prot. Any failure is rewrapped in a DTSLException that names the device,
 * usually together with the count and address. The int and long overloads pack or unpack values as
 * little-endian 4-byte groups around byte-buffer primitives. Shorter overloads supply the default
 * or word access size and check=false. The default protection value is read once from the device
 * configuration and then cached.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.util.HexNumberHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a Memory Access Port.
 * 
 *
 */
public class MEMAP extends AutoConnectableDevice
{
    /**
     * OR into the
     * RDDI access rule to force setting the protection attributes to the
     * stored values, without forcing setting the Debug Software Access flag.
     */
    public static final int RULE_OVERRIDE_PROT = 0x00008000;

    /**
     * Reserved value for  m_Prot to indicate NO prot override
     */
    public static final int NO_OVERRIDE_PROT = -1;

    /**
     * Protection value that makeRule ORs into every access rule. NO_OVERRIDE_PROT, or any other
     * negative value, leaves the rule at 0.
     */
    protected int m_Prot = NO_OVERRIDE_PROT;

    public MEMAP(IConfiguration configuration, int deviceNo, String name) throws DTSLException
    {
        super(configuration, deviceNo, name);
    }

    /**
     * Here count is in bytes and goes straight to doReadMem.
     */
    public void readMem(long addr, RDDI_ACC_SIZE accessSize, int count, byte[] data) throws DTSLException
    {
        doReadMem(addr, accessSize, count, data);
    }

    public void readMem(long addr, int count, byte[] data) throws DTSLException
    {
        readMem(addr, RDDI_ACC_SIZE.RDDI_ACC_DEF, count, data);
    }

    public void readMem(long addr, RDDI_ACC_SIZE accessSize, int count, int[] data) throws DTSLException
    {
        // Here count is in 32-bit words, so count*4 bytes are read and assembled least significant
        // byte first; bytes 78 56 34 12 give 0x12345678.
        byte[] buf = new byte[count*4];
        doReadMem(addr, accessSize, count*4, buf);
        for(int i=0; i<count; i++)
            data[i]=  (buf[i*4] & 0xFF)
                    | ((buf[i*4+1] & 0xFF) << 8)
                    | ((buf[i*4+2] & 0xFF) << 16)
                    | ((buf[i*4+3] & 0xFF) << 24);
    }

    public void readMem(long addr, int count, int[] data) throws DTSLException
    {
        readMem(addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, count, data);
    }

    public void readMem(long addr, RDDI_ACC_SIZE accessSize, int count, long[] data) throws DTSLException
    {
        byte[] buf = new byte[count*4];
        doReadMem(addr, accessSize, count*4, buf);
        // Uses the same packing as the int version, then masks with 0xFFFFFFFFL so the value stays
        // unsigned: bytes FF FF FF FF give 4294967295, not -1.
        for(int i=0; i<count; i++)
            data[i]= 0xFFFFFFFFL & ((buf[i*4] & 0xFF)
                    | ((buf[i*4+1] & 0xFF) << 8)
                    | ((buf[i*4+2] & 0xFF) << 16)
                    | ((buf[i*4+3] & 0xFF) << 24));
    }

    public void readMem(long addr, int count, long[] data) throws DTSLException
    {
        readMem(addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, count, data);
    }

    public long readMem(long addr, RDDI_ACC_SIZE accessSize) throws DTSLException
    {
        byte[] buf = new byte[4];
        // Reads 4 bytes whatever accessSize is, and returns them as an unsigned little-endian
        // word.
        doReadMem(addr, accessSize, 4, buf);
        return 0xFFFFFFFFL & ((buf[0] & 0xFF)
                | ((buf[1] & 0xFF) << 8)
                | ((buf[2] & 0xFF) << 16)
                | ((buf[3] & 0xFF) << 24));
    }

    public long readMem(long addr) throws DTSLException
    {
        return readMem(addr, RDDI_ACC_SIZE.RDDI_ACC_WORD);
    }

    protected void doReadMem(long address, RDDI_ACC_SIZE accessSize, int count, byte buf[]) throws DTSLException
    {
        // Bits 32 to 59 of the address form the page, because the 28-bit mask drops bits 60 to 63,
        // and the low 32 bits form the address within it. For example, 0x120000000 gives page 1
        // and address 0x20000000.
        long page = (address >> 32) & 0xFFFFFFFL;
        long addr =  address        & 0xFFFFFFFFL;

        int rule = makeRule();

        try {
            memRead(page, addr, accessSize, rule, count, buf);
        } catch(DTSLException e) {
            // The message pads the address to 16 hex digits when any of its upper 32 bits are set,
            // and to 8 digits otherwise.
            int minAddrLength = (address>>>32) > 0 ? 16 : 8;
            throw new DTSLException(Messages.MEMAP_MEM_READ_FAILED.format(getName(),Integer.valueOf(count),HexNumberHelper.longToHexString(address, minAddrLength)), e);
        }
    }

    public void writeMem(long addr, RDDI_ACC_SIZE size, boolean check, int[] data) throws DTSLException
    {
        // Each int becomes four bytes, least significant first, and the write count is the byte
        // length, four times data.length.
        byte[] buf = new byte[data.length*4];
        for(int i=0; i<data.length; i++) {
            buf[i*4]   = (byte) (data[i] & 0xFF);
            buf[i*4+1] = (byte)((data[i]>>8) & 0xFF);
            buf[i*4+2] = (byte)((data[i]>>16) & 0xFF);
            buf[i*4+3] = (byte)((data[i]>>24) & 0xFF);
        }
        doWriteMem(addr, size, buf.length, check, buf);
    }

    public void writeMem(long addr, boolean check, int[] data) throws DTSLException
    {
        writeMem(addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, check, data);
    }

    public void writeMem(long addr, int[] data) throws DTSLException
    {
        writeMem(addr, false, data);
    }

    public void writeMem(long addr, RDDI_ACC_SIZE size, boolean check, int data) throws DTSLException
    {
        byte[] buf = new byte[4];
        buf[0] = (byte) (data & 0xFF);
        buf[1] = (byte)((data>>8) & 0xFF);
        buf[2] = (byte)((data>>16) & 0xFF);
        buf[3] = (byte)((data>>24) & 0xFF);
        doWriteMem(addr, size, 4, check, buf);
    }

    public void writeMem(long addr, boolean check, int data) throws DTSLException
    {
        writeMem(addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, check, data);
    }

    public void writeMem(long addr, int data) throws DTSLException
    {
        writeMem(addr, false, data);
    }

    public void writeMem(long addr, RDDI_ACC_SIZE size, boolean check, long[] data) throws DTSLException
    {
        // Only the low 32 bits of each long are written; the shifts and byte masks drop anything
        // higher.
        byte[] buf = new byte[data.length*4];
        for(int i=0; i<data.length; i++) {
            buf[i*4]   = (byte) (data[i] & 0xFF);
            buf[i*4+1] = (byte)((data[i]>>8) & 0xFF);
            buf[i*4+2] = (byte)((data[i]>>16) & 0xFF);
            buf[i*4+3] = (byte)((data[i]>>24) & 0xFF);
        }
        doWriteMem(addr, size, data.length*4, check, buf);
    }

    public void writeMem(long addr, boolean check, long[] data) throws DTSLException
    {
        writeMem(addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, check, data);
    }

    public void writeMem(long addr, long[] data) throws DTSLException
    {
        writeMem(addr, false, data);
    }

    public void writeMem(long addr, RDDI_ACC_SIZE size, boolean check, long data) throws DTSLException
    {
        // Only the low 32 bits of data are written, least significant byte first.
        byte[] buf = new byte[4];
        buf[0] = (byte) (data & 0xFF);
        buf[1] = (byte)((data>>8) & 0xFF);
        buf[2] = (byte)((data>>16) & 0xFF);
        buf[3] = (byte)((data>>24) & 0xFF);
        doWriteMem(addr, size, 4, check, buf);
    }

    public void writeMem(long addr, boolean check, long data) throws DTSLException
    {
        writeMem(addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, check, data);
    }

    public void writeMem(long addr, long data) throws DTSLException
    {
        writeMem(addr, false, data);
    }

    public void writeMem(long addr, RDDI_ACC_SIZE size, boolean check, int count, byte[] data) throws DTSLException
    {
        // Here count is in bytes and is passed through unchanged, independently of data.length.
        doWriteMem(addr, size, count, check, data);
    }

    public void writeMem(long addr, boolean check, int count, byte[] data) throws DTSLException
    {
        writeMem(addr, RDDI_ACC_SIZE.RDDI_ACC_DEF, check, count, data);
    }

    private void doWriteMem(long address, RDDI_ACC_SIZE size, int count, boolean check, byte[] buf) throws DTSLException
    {
        long page = (address >> 32) & 0xFFFFFFFL;
        long addr =  address        & 0xFFFFFFFFL;

        int rule = makeRule();

        try {
            memWrite(page, addr, size, rule, check, count, buf);
        } catch(DTSLException e) {
            int minAddrLength = (address>>>32) > 0 ? 16 : 8;
            throw new DTSLException(Messages.MEMAP_MEM_WRITE_FAILED.format(getName(),Integer.valueOf(count),HexNumberHelper.longToHexString(address, minAddrLength)), e);
        }
    }

    public void readMemList(IDebug.MemReadOp[] memList) throws DTSLException
    {
        // Builds a new list of operations, each with its address split into page and 32-bit
        // address and with the same access size, byte count and values buffer. All of them share
        // one rule, and a failure is reported with only the device name.
        List<IDebug.MemReadOp> modifiedOps = new ArrayList<>(memList.length);

        for (IDebug.MemReadOp op : memList)
        {
            long page = (op.address >> 32) & 0xFFFFFFFL;
            long address = op.address & 0xFFFFFFFFL;

            modifiedOps.add(new IDebug.MemReadOp(page, address, op.accessSize, op.byteCount, op.values));
        }

        int rule = makeRule();

        try
        {
            memReadList(rule, modifiedOps.toArray(new IDebug.MemReadOp[0]));
        }
        catch (DTSLException e)
        {
            throw new DTSLException(Messages.MEMAP_MEM_READ_LIST_FAILED.format(getName()), e);
        }
    }

    public void downloadMem(long address, RDDI_ACC_SIZE size, boolean check, byte[] buf) throws DTSLException
    {
        long page = (address >> 32) & 0xFFFFFFFL;
        long addr =  address        & 0xFFFFFFFFL;

        int rule = makeRule();

        try {
            // Sends the whole buffer, so the count is always buf.length.
            memDownload(page, addr, size, rule, check, buf.length, buf);
        } catch(DTSLException e) {
            int minAddrLength = (address>>>32) > 0 ? 16 : 8;
            throw new DTSLException(Messages.MEMAP_MEM_DOWNLOAD_FAILED.format(getName(),Integer.valueOf(buf.length),HexNumberHelper.longToHexString(address, minAddrLength)), e);
        }
    }

    public void downloadMem(long addr, boolean check, byte[] buf) throws DTSLException
    {
        downloadMem(addr, RDDI_ACC_SIZE.RDDI_ACC_DEF, check, buf);
    }

    public void endDownloadMem(int[] pErrorValue, long[] pErrorPage, long[] pErrorAddr, long[] pErrorOffset) throws DTSLException
    {
        try {
            // Passes the four caller-supplied arrays straight to the matching end primitive. A
            // failure is rewrapped with the device name.
            memDownloadEnd(pErrorValue, pErrorPage, pErrorAddr, pErrorOffset);
        } catch(DTSLException e) {
            throw new DTSLException(Messages.MEMAP_MEM_DOWNLOAD_END_FAILED.format(getName()), e);
        }
    }

    public void fillMem(long address, RDDI_ACC_SIZE size, boolean check, int iterations, long pattern)  throws DTSLException
    {
        long page = (address >> 32) & 0xFFFFFFFL;
        long addr =  address        & 0xFFFFFFFFL;

        int rule = makeRule();

        try {
            // iterations and pattern go to the fill primitive unchanged, and both appear in the
            // failure message alongside the address.
            memFill(page, addr, size, rule, check, iterations, pattern);
        } catch(DTSLException e) {
            int minAddrLength = (address>>>32) > 0 ? 16 : 8;
            throw new DTSLException(Messages.MEMAP_MEM_FILL_FAILED.format(getName(),Integer.valueOf(iterations),HexNumberHelper.longToHexString(pattern),HexNumberHelper.longToHexString(address, minAddrLength)), e);
        }
    }

    public void fillMem(long addr, boolean check, int iterations, long pattern)  throws DTSLException
    {
        fillMem(addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, check, iterations, pattern);
    }

    public int makeRule()
    {
        // The rule is recomputed on every access, so a change to m_Prot takes effect on the next
        // call.
        return encodeRule(m_Prot);
    }

    public static int encodeRule(int prot)
    {
        // Example: prot 3 gives 0x00008003. A negative prot gives 0, so neither the override bit
        // nor any protection bits are set.
        int rule = 0;
        if (prot>=0)
            rule |= RULE_OVERRIDE_PROT | prot;
        return rule;
    }

    private static final String CFG_DEFAULT_PROT = "DEFAULT_PROT";

    private int m_DefaultProt = NO_OVERRIDE_PROT;

    public int getDefaultProt() throws DTSLException
    {
        // The cache test compares against NO_OVERRIDE_PROT, so a configured value of -1 is never
        // treated as cached and is read again on every call.
        if (m_DefaultProt != NO_OVERRIDE_PROT)
            return m_DefaultProt;

        try {
            StringBuilder configOut = new StringBuilder();
            // The configuration text is parsed as a signed decimal integer. A lookup failure or a
            // parse failure both become the same DTSLException naming this device.
            getConfig(CFG_DEFAULT_PROT, configOut);
            m_DefaultProt = Integer.valueOf(configOut.toString());
        } catch (DTSLException|NumberFormatException  e) {
            throw new DTSLException(Messages.MEMAP_FAILED_TO_GET_DEFAULT_PROT.format(this.getName()));
        }
        return m_DefaultProt;
    }
}
