package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.rddi.RDDI_ACC_SIZE;

import java.util.ArrayList;

/**
 * This class provides access to the CSTMC (ETB/ETR) via the Debug Interface.
 */
abstract class ETRTraceCaptureBase extends TMCETBTraceCapture 
{
    /**
     * List of trace chunks used for scatter-gather trace buffers.
     */
    protected ArrayList<Long>  traceChunkAddresses = new ArrayList<Long>();  
    
    /**
     * CSDAP access port used to read from capture device
     */
    protected CSDAP m_dap = null;
    /**
     * At most one of m_ap and m_dap is non-null, because each setter clears the other.
     */
    protected MEMAP m_ap = null;
    /**
     * Only used together with m_dap.
     */
    protected int m_apIndex;
    
    
    /**
     * This is still false when the constructor calls configureETRMode, so a new instance starts in
     * plain ETR mode.
     */
    protected boolean m_scatterGatherEnabled = false;
    
    /**
     * Each scatter-gather table entry addresses one chunk of this many bytes.
     */
    final static int CHUNK_SIZE =    4096;
    
    /**
     * Constructor - can be instantiated by components implementing ICSTMCCommands
     * @param configuration The configuration which owns this component
     * @param deviceNo The device number this ITMC CS unit resides on
     * @param name The name of this trace sink
     * @throws DTSLException
     */
    protected ETRTraceCaptureBase(IConfiguration configuration, int deviceNo, String name) throws DTSLException
    {
        super(configuration, deviceNo, name);
        configureETRMode();     
    }
    
    /**
     * Specify the base address of the trace capture buffer.
     * <b>Note:</b> Some of the trace sink option callbacks use reflection to automatically find methods in inheriting classes. So the presence of the method going to be called should be known
     * at compile time (e.g. no preprocessor macros)
     * @param baseAddress Base address of the trace buffer in system memory
     * @throws DTSLException
     */
    public void setBaseAddress(long baseAddress) throws DTSLException
    {
        m_TMC.setBufferAddress(baseAddress);
    }
    
    
    /**
     * Specify the trace capture buffer size. Only call setTraceBufferSize if scatter gather mode 
     * is not enabled. If scatter gather mode is enabled the buffer size is set based on the tables found.
     * @param size Size of the ETR trace buffer, in bytes 
     */    
    public void setTraceBufferSize(int size)
    {
        if(m_TMC.getMode() != CSTMC.Mode.ETR_SCATTER_GATHER)
        {
            // The byte size becomes a count of 32-bit words, so 8192 gives 2048. In scatter-gather
            // mode the call is ignored.
            m_TMC.setBufferSize(size/4);  
        }        
    }   
    
    @Override
    protected void readMemoryFromDevice(long srcPos, int count, byte[] buf) throws DTSLException
    {        
        if (m_TMC.getMode() != CSTMC.Mode.ETR_SCATTER_GATHER)
        {
            long address = m_TMC.getBufferAddress() + srcPos;
            readMemory (address, count, buf);
        }
        else
        {
            // here we have to cross block boundaries
            long lutIndex = srcPos / CHUNK_SIZE;
            long offset   = srcPos - (lutIndex * CHUNK_SIZE);
            long bytesLeft = count;
            int destPos = 0;
            
            // read data block by block
            while(bytesLeft > 0)
            {
                // readSize = remaining bytes of the current CHUNK_SIZE block (to be returned from this read call)
                long readSize = Math.min(CHUNK_SIZE-offset, bytesLeft);
                byte[] tmp = new byte[(int)readSize];
                // traceChunkAddresses must already hold the table, or get throws
                // IndexOutOfBoundsException.
                long address = traceChunkAddresses.get((int)lutIndex) + offset;
                // read block (supported cases are APB-AP or MemDevice)
                readMemory (address, (int)readSize, tmp);
                System.arraycopy(tmp, 0, buf, destPos, (int)readSize);
                // update state
                lutIndex++;
                offset = 0; // reading starts at offset 0 for all but the first block
                bytesLeft -= readSize;
                destPos = (int) (destPos + readSize); // advance destination index
            }
        }        
    }

    protected void readMemory (long address, int readSize, byte[] buf) throws DTSLException {
        // The MEM-AP takes priority, then the CSDAP, then the base class read.
        if (m_ap != null) 
        {
            m_ap.readMem (address, RDDI_ACC_SIZE.RDDI_ACC_WORD, readSize, buf);
        }
        else if(m_dap != null)
        {
            m_dap.readMem(m_apIndex, address, RDDI_ACC_SIZE.RDDI_ACC_WORD, readSize, buf);
        }
        else
        {
            // no access port set: fall back to the base class device read
            super.readMemoryFromDevice(address, readSize, buf);
        }
    }
    
    /**
     * Specify a MEM-AP to use in order to retrieve trace data.
     * @param ap
     */
    public void setMEMAP(MEMAP ap)
    {
        m_ap = ap;
        m_dap = null;
    }

    /**
     * Specify a CSDAP to use in order to retrieve trace data.
     * @param dap
     * @param apIndex
     */
    public void setDAP(CSDAP dap, int apIndex)
    {
        m_dap = dap;
        m_ap = null;
        m_apIndex = apIndex;
    }    
    
    /**
     * Configures whether ETR or ETR Scatter-gather mode should be used depending on
     * the scatter gather flag.
     * This should be called after the scatter gather flag has been set to initialise
     * the ETR trace buffer size and ETR mode.
     * @throws DTSLException
     */
    protected void configureETRMode() throws DTSLException
    {   
        if(m_scatterGatherEnabled)
        {
            final int MAX_TRACE_BUF_BYTE_SIZE = (int) Math.pow(2, 40);
            // setTraceBufferSize runs before setMode, so its scatter-gather check does not skip it
            // unless the mode is already scatter-gather. These sizes hold until
            // readScatterGatherTables sets them from the chunk count.
            setTraceBufferSize(MAX_TRACE_BUF_BYTE_SIZE);
            setRAMDepth(MAX_TRACE_BUF_BYTE_SIZE/4);
            setMaxCaptureSize(MAX_TRACE_BUF_BYTE_SIZE);
            m_TMC.setMode(CSTMC.Mode.ETR_SCATTER_GATHER);
        }
        else
        {
            m_TMC.setMode(CSTMC.Mode.ETR);
        }
    }    
    
    /**
     * Find the byte position of a given address
     * @param address
     * @return byte position within the buffer
     */
    long findPositionFromAddress(long address)
    {
        if(m_TMC.getMode() != CSTMC.Mode.ETR_SCATTER_GATHER)
        {
            return address - m_TMC.getBufferAddress();
        }
        else
        {
            // For example, with chunks at 0x10000 and 0x20000, address 0x20010 maps to 4096 + 0x10
            // = 4112. Chunks whose base is above the address are skipped.
            for(int i=0; i<traceChunkAddresses.size(); i++)
            {
                final long  baseAddress = traceChunkAddresses.get(i);
                if(address < baseAddress)   continue;
                
                if(baseAddress + CHUNK_SIZE > address)
                {
                    return i * CHUNK_SIZE + (int)(address - baseAddress);
                }
            }    
        }
        
        // no chunk contains the address
        return 0;
    }
    
    /** 
     * Find the address for a given byte position
     * @param position position within the buffer
     * @return address
     */
    long findAddressFromPosition(long position)
    {
        if(m_TMC.getMode() != CSTMC.Mode.ETR_SCATTER_GATHER)
        {
            return position + m_TMC.getBufferAddress();
        }
        else
        {
            // This is the inverse of findPositionFromAddress: position 4112 is chunk 1, offset 16.
            final long   lutIndex = position / CHUNK_SIZE;
            final long   offset   = position - (lutIndex * CHUNK_SIZE);
            return ((long)traceChunkAddresses.get((int)lutIndex) + offset);
        }        
    }    
    
    @Override
    protected long getWritePos() throws DTSLException
    {
        // The write pointer is read from register pair 6 (low) and 15 (high), then converted to a
        // buffer position.
        long address = readRegPair(6, 15);
        return findPositionFromAddress(address);
    }
    
    long getBaseAddress() throws DTSLException
    {
        return readRegPair(70, 71);
    }
    
    private long readRegPair(int loID, int hiID) throws DTSLException
    {
        int[]   regIDs = { loID, hiID };
        int[]   regVals = { 0, 0 };
        m_TMC.regReadList(regIDs, regVals);
        // The masks stop sign extension, so a low word of -1 becomes 0xFFFFFFFF rather than
        // setting the high 32 bits.
        long lo = (long)regVals[0] & 0xffffffffL;
        long hi = (long)regVals[1] & 0xffffffffL;
        return (hi << 32) | lo;
    }
}
