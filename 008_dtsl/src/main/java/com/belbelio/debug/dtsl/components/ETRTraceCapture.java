package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.rddi.RDDI_ACC_SIZE;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class provides access to the CSTMC (ETB/ETR) via the Debug Interface.
 */
public class ETRTraceCapture extends ETRTraceCaptureBase
{
    /**
     * Constructor - can be instantiated by components implementing ICSTMCCommands
     * @param configuration The configuration which owns this component
     * @param deviceNo The device number this ITMC CS unit resides on
     * @param name The name of this trace sink
     * @throws DTSLException
     */
    public ETRTraceCapture(IConfiguration configuration, int deviceNo, String name) throws DTSLException
    {
        super(configuration, deviceNo, name);        
    }
    
    /**
     * Set whether scatter-gather mode is used, and reconfigure the ETR mode accordingly.
     * <b>Note:</b> Some of the trace sink option callbacks use reflection to automatically find methods in inheriting classes. So the presence of the method going to be called should be known
     * at compile time (e.g. no preprocessor macros)
     * @param enabled Set to true to use scatter-gather mode.
     * @throws DTSLException
     */
    public void setScatterGatherModeEnabled(boolean enabled) throws DTSLException
    {
        // Enabling sets the maximum sizes. readScatterGatherTables replaces them with sizes from
        // the table when capture starts.
        m_scatterGatherEnabled = enabled;
        configureETRMode();
    }
    
    /**
     * Read and store the scatter gather tables. The tables are populated automatically when the trace
     * capture is started. The address to the first table is set using {@link #setBaseAddress(long)}
     * @throws DTSLException 
     */
    private void readScatterGatherTables() throws DTSLException
    {           
        long        baseAddress = getBaseAddress();
        byte[]      buf = new byte[CHUNK_SIZE];
        // The first table chunk, 4096 bytes or 1024 entries, is read from the address held in the
        // base address register pair.
        m_TMC.memRead(0, baseAddress, RDDI_ACC_SIZE.RDDI_ACC_WORD, 0, CHUNK_SIZE, buf);
        
        ByteBuffer  byteBuf = ByteBuffer.wrap(buf);
        // Table entries are little-endian 32-bit words.
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);

        traceChunkAddresses.clear(); // erase the last table's data
        
        try
        {
            boolean  atEnd = false;
            do
            {
                // The low 2 bits hold the entry type, and bits 4-31 shifted left by 8 give a 4 KB
                // aligned address. For example, 0x00012342 is type 2 with address 0x01234000. The
                // 0xFFFFFFF0L mask drops the sign extension from getInt.
                long lutEntry = byteBuf.getInt();
                int  lutEntryType = (int)lutEntry & 0x00000003;
                long address = (lutEntry & 0xFFFFFFF0L) << 8;
                switch(lutEntryType)
                {
                    case 1: // end of table
                        // The end entry still points at a data chunk, so it is counted.
                        traceChunkAddresses.add(address);
                        atEnd = true;
                        break;
                    case 2: // normal address
                        traceChunkAddresses.add(address);
                        break;
                    // A link entry adds no chunk. Parsing restarts at the start of the newly read
                    // chunk, which reuses buf.
                    case 3:
                        // next LUT chunk
                        m_TMC.memRead(0, address, RDDI_ACC_SIZE.RDDI_ACC_WORD, 0, CHUNK_SIZE, buf);
                        byteBuf = ByteBuffer.wrap(buf);
                        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
                        break;
                    default:
                        // this indicates an error - we should have exited already
                        throw new DTSLException(Messages.INVALID_SCATTER_GATHER_TABLE_ENTRY.format(String.format("0x%1$08x",lutEntry)));                                 //$NON-NLS-1$
                }
            } while (!atEnd);
        }
        catch(BufferUnderflowException e)
        {
            // All 1024 entries of a chunk were consumed without an end or link entry.
            throw new DTSLException(Messages.MISSING_END_OF_SCATTER_GATHER_TABLE);
        }
        
        // For example, 3 chunks give 12288 bytes, which is a RAM depth of 3072 words.
        int bufferSize =traceChunkAddresses.size() * CHUNK_SIZE;
        setRAMDepth(bufferSize/4);
        m_TMC.setBufferSize(bufferSize/4);
        // the max capture size is the same as the gather buffer size.
        setMaxCaptureSize(getMaxCaptureSize());
    }    
    
    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.TMCETBTraceCapture#start()
     */
    @Override
    public synchronized void start() throws DTSLException
    {
        // The tables are re-read on every start, so the chunk list matches the current tables
        // before capture begins.
        if (m_TMC.getMode() == CSTMC.Mode.ETR_SCATTER_GATHER)
        {            
            readScatterGatherTables();
        }   
        super.start();
    }
}
