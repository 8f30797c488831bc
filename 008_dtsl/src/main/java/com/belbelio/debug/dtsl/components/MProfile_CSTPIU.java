/*
 * Abstract trace-port component for M-profile cores that programs its output protocol and clock
 * prescaler and enables the core's trace and cycle counting during postConnect. Protocol and
 * prescaler setters only store values and set flags, and postConnect applies them after the base
 * class connects. The core's debug registers are reached through the memory access device given at
 * construction, with 32-bit little-endian read-modify-write helpers. postConnect opens that
 * device's connection only if needed, and closes it afterwards only when it opened it.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IDeviceConnection;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.rddi.RDDI_ACC_SIZE;

abstract class MProfile_CSTPIU extends CSTPIUBase
{
    /**
     * Device that carries every raw 32-bit register read and write in this class; it is the core
     * passed to the constructor.
     */
    private IDevice memAccDevice;
    /**
     * Chooses the SPPR value in postConnect: false writes 0, true writes the stored protocolType.
     */
    private boolean isSWO = false;
    private static int SWO_MANCHESTER = 1;
    private static int SWO_NRZ = 2;
    /**
     * Only SWO_MANCHESTER or SWO_NRZ can be stored here, because setSWOProtocol ignores any other
     * value.
     */
    private int protocolType = SWO_MANCHESTER;
    private boolean protocolChanged = false;
    /**
     * Held until the next postConnect writes it to CODR; prescalerChanged marks that a write is
     * pending.
     */
    private int prescaler;
    private boolean prescalerChanged = false;

    public MProfile_CSTPIU(IConfiguration configuration, int deviceNo, String name, IDevice core) throws DTSLException
    {
        super(configuration, deviceNo, name);
        memAccDevice = core;
    }

    public void setIsSWOFlag(boolean swoFlag)
    {
        isSWO = swoFlag;
    }

    /**
     * Low byte first, and bits above 31 are dropped: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    private static byte[] bytesLE32(long val)
    {
        return new byte[] { (byte) val, (byte) (val >>> 8), (byte) (val >>> 16), (byte) (val >>> 24), };
    }

    /**
     * Masking keeps a negative byte from sign-extending: byte 0xFF gives 255, not -1.
     */
    private static long uns(byte b)
    {
        return b & 0xFFL;
    }

    /**
     * Inverse of bytesLE32: {0x78, 0x56, 0x34, 0x12} gives 0x12345678 as a non-negative long.
     */
    private static long longLE32(byte[] bytes)
    {
        return uns(bytes[0]) | (uns(bytes[1]) << 8) | (uns(bytes[2]) << 16) | (uns(bytes[3]) << 24);
    }

    /**
     * Writes the four bytes as one transfer at page 0. The same rule value 4096 is used by
     * memRead32.
     */
    private void memWrite32(long address, long val) throws DTSLException
    {
        memAccDevice.memWrite(0, address, RDDI_ACC_SIZE.RDDI_ACC_DEF, 4096, false,
                              4, bytesLE32(val));
    }

    /**
     * Reads a 32-bit value, as an LSB first byte sequence.
     *
     * @return 32-bit value, as a 64-bit long
     */
    private long memRead32(long address) throws DTSLException
    {
        byte[] buf = new byte[4];
        memAccDevice.memRead(0, address, RDDI_ACC_SIZE.RDDI_ACC_DEF,
                             4096,
                             buf.length,
                             buf);
        return longLE32(buf);
    }

    /**
     * Reads, modifies, and writes a 32-bit register.
     *
     * @param reg Register to read
     * @param mask Only bits in the mask are changed
     * @param value Bit value to poke into register according to mask
     * @throws DTSLException
     */
    protected void memRMW32(long reg, long mask, long value) throws DTSLException
    {
        // Example: old 0xF0, mask 0x0F, value 0x05 gives (0xF0 & ~0x0F) | 0x05 = 0xF5. Value bits
        // outside the mask are ignored.
        long old = memRead32(reg);
        memWrite32(reg, (old & ~mask) | (value & mask));
    }

    /**
     * Connects to memory access device
     *
     * @return True if connection is successfully opened else false
     * @throws DTSLException
     */
    private boolean openMemAccConnection() throws DTSLException
    {
        boolean connectionOpened = false;
        // A device that is already an IDeviceConnection gets no open call, so the method returns
        // false.
        if (! (memAccDevice instanceof IDeviceConnection))
        {
            try
            {
                memAccDevice.openConn(new int[1], new int[1], new StringBuilder(1024));
                connectionOpened = true;
            }
            catch (NativeException e)
            {
                // error 0x2F: the connection is already open
                if (e.getRDDIErrorCode() != 0x002F)
                {
                    throw e;
                }
            }
        }
        // True only when this call opened the connection, so the caller closes only what it opened
        // here.
        return connectionOpened;
    }

    /**
     * Closes memory access device connection
     *
     * @throws DTSLException
     */
    private void closeMemAccConnection() throws DTSLException
    {
        memAccDevice.closeConn();
    }

    @Override
    public void postConnect() throws DTSLException
    {
        // Opened before the base postConnect and the register writes so that the memory accesses
        // below have a live connection.
        boolean connectionOpened = openMemAccConnection();
        super.postConnect();
        if (isSWO == false)
        {
            writeRegister(V7M_TPIURegisters.SPPR, 0);
        }
        else
        {
            // The stored protocol (Manchester unless set with setSWOProtocol) is written on
            // every connect.
            if (protocolChanged)
            {
                // Clearing the flag does not change what is written, because both branches write
                // protocolType.
                writeRegister(V7M_TPIURegisters.SPPR, protocolType);
                protocolChanged = false;
            }
            else
            {
                writeRegister(V7M_TPIURegisters.SPPR, protocolType);
            }
        }
        // The prescaler goes to CODR only once per setPrescaler call. Later connects leave the
        // register as it is.
        if (prescalerChanged)
        {
            writeRegister(V7M_TPIURegisters.CODR, prescaler); //ACPR
            prescalerChanged = false;
        }
        try
        {
            final long DEMCR = 0xE000EDFCL;
            final long DEMCR_TRCENA = 0x1L << 24;
            // Sets bit 24 at 0xE000EDFC and keeps the other bits as read.
            memRMW32(DEMCR, DEMCR_TRCENA, DEMCR_TRCENA);
            final long DWT_CTRL = 0xE0001000L;
            final long DWT_CTRL_CYCCNTENA = 0x1L;
            final long DWT_CTRL_SYNCTAP = 0x3L << 10;
            // The mask covers bit 0 and bits 10–11, and the value sets bit 0 and writes 01 into
            // bits 10–11. Example: old 0x00000C00 becomes 0x00000401.
            memRMW32(DWT_CTRL, DWT_CTRL_CYCCNTENA | DWT_CTRL_SYNCTAP, DWT_CTRL_CYCCNTENA | (0x1L << 10));
        }
        finally
        {
            // Runs even if a register access above throws, so a connection opened here is not left
            // open.
            if (connectionOpened)
                closeMemAccConnection();
        }
    }

    /**
     * Only stores the value. The register changes at the next postConnect.
     */
    public void setPrescaler(int pscaler)
    {
        prescaler = pscaler;
        prescalerChanged = true;
    }

    /**
     * Unlike the protocol and prescaler, FFCR is written as soon as this is called. Mode strings
     * other than SWO or TPIU, ignoring case, write nothing.
     */
    public void setMode(String mode) throws DTSLException
    {
        if ("SWO".equalsIgnoreCase(mode)) // Serial Wire Output mode 
        {
            writeRegister(V7M_TPIURegisters.FFCR, 0x0);
        }
        else if ("TPIU".equalsIgnoreCase(mode)) // Trace Port Interface Unit mode
        {
            writeRegister(V7M_TPIURegisters.FFCR, 0x1);
        }
    }

    /**
     * Values other than the two protocol constants are ignored and leave both the stored protocol
     * and the flag as they are.
     */
    public void setSWOProtocol(int pType)
    {
        if (pType == SWO_MANCHESTER || pType == SWO_NRZ)
        {
            protocolType = pType;
            protocolChanged = true;
        }
    }

    /**
     * These formatter overrides do nothing, and getFormatterMode returns null.
     */
    @Override
    protected void startFormatter(ITraceCapture traceCapture) throws DTSLException
    {
    }

    @Override
    public void setFormatterMode(FormatterMode mode)
    {
    }

    @Override
    public FormatterMode getFormatterMode()
    {
        return null;
    }
}
