package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.ITraceListener;
import com.belbelio.debug.dtsl.interfaces.TraceDataFormat;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.util.HexNumberHelper;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Basic implementation of trace capture directly into the TMC-ETB SRAM.
 */

public class TMCETBTraceCapture extends CachingTraceCaptureBase
{

    protected int          m_RAMDepth          = -1;
    protected long         m_MaxCaptureWords   = 0;

    protected CSTMC        m_TMC;
    boolean                m_ConfigDirty       = true;

    private int            m_PostTriggerCaptureSize  = -1;

    private long           m_WritePos          = 0;
    private boolean        m_Wrapped           = false;
    private long           m_TriggerPos        = -1;

    private int            m_PollInterval      = 100; // ms
    Thread                 m_StatusThread;

    static final String    METADATA_ETB_BYPASS_FOOTER_SIZE    = "bypassFooterSize";

    private static final int PREFERRED_CACHE_BLOCK_SIZE        = 1024 * 4; // 4KB blocks
    
    /**
     * Constructs a new TMCETBTraceCapture with the specified TMC device.
     * @param configuration the DTSL configuration object related to this object.
     * @param deviceNo the index of the TMC device to use
     * @param name the programmatic name of this TMC ETB
     * @throws DTSLException if the name or deviceNo are invalid
     */
    public TMCETBTraceCapture(IConfiguration configuration, int deviceNo, String name) throws DTSLException
    {
        super(configuration, name, -1, PREFERRED_CACHE_BLOCK_SIZE);
        m_TMC = createTMCDevice(configuration, deviceNo, name);
        m_TMC.setMode(CSTMC.Mode.ETB);
    }

    /**
     * Constructs a new TMCETBTraceCapture with the specified TMC device.
     * @param configuration the DTSL configuration object related to this object.
     * @param tmc the TMC device to use
     * @param name the programmatic name of this TMC ETB
     * @throws DTSLException if the name or tmc are invalid
     */
    public TMCETBTraceCapture(IConfiguration configuration, CSTMC tmc, String name) throws DTSLException
    {
        super(configuration, name, -1, PREFERRED_CACHE_BLOCK_SIZE);
        m_TMC = tmc;
        m_TMC.setMode(CSTMC.Mode.ETB);
    }

    @Override
    public void connect() throws DTSLException
    {
        if (isConnected()) {
            throw new DTSLException(Messages.TRACE_CAPTURE_ALREADY_CONNECTED.format(getName()));
        }
        try {
            doConnect();
        }
        catch (DTSLException e)
        {
            disconnect();
            throw new DTSLException(Messages.CONNECTION_FAILED.format(getName()), e);
        }
        super.connect();
    }

    synchronized private void doConnect() throws DTSLException
    {
        m_TMC.connect();
    }

    @Override
    public void disconnect()
    {
        try
        {
            clearCachedTrace();
        }
        catch (DTSLException e)
        {
            // ignore
        }
        synchronized(this) {
            m_TMC.disconnect();
            this.notify();
        }
        try
        {
            stopStatusThread();
        }
        catch (DTSLException e)
        {
            // ignore
        }
        super.disconnect();
    }

    @Override
    public boolean isConnected()
    {
        return m_TMC.isConnected();
    }

    @Override
    synchronized public void postConnect() throws DTSLException
    {
        try {
            m_TMC.postConnect();
            
            if (m_TMC.getFormatterMode() == null) {
                throw new DTSLException(Messages.ETB_FORMATTER_MODE_NOT_SET);
            }

            setRAMDepth(m_TMC.getBufferSize());
            
            setMaxCaptureSize(m_TMC.getBufferSize() * 4);
            m_TMC.writeRegister(TMCRegisters.TRG, getPostTriggerWords());
            startStatusThread();
        }
        catch (DTSLException e)
        {
            disconnect();
            throw new DTSLException(Messages.CONNECTION_FAILED.format(getName()), e);
        }
    }
    
    /**
     * Configure the RAM Depth for this trace capture object - should be called during connect.
     * @param ramDepth the RAM Depth in 32-bit words..
     */
    protected void setRAMDepth(int ramDepth) {
        m_RAMDepth = ramDepth;
    }

    @Override
    synchronized public void preDisconnect() throws DTSLException
    {
        m_TMC.preDisconnect();
    }

    @Override
    public boolean hasPersistentTrace()
    {
        // saving/restoring the TMC contents to dump files is not supported
        return false;
    }
    
    synchronized public CSTMC createTMCDevice(IConfiguration configuration, int deviceNo, String name) throws DTSLException
    {
        return new CSTMC(configuration, deviceNo, name);
    }

    synchronized public IDevice getTMC()
    {
        return m_TMC;
    }

    synchronized protected void commitRuntimeConfig() throws DTSLException
    {
        try {
            Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();
            seq.add(TMCRegisters.TRG, getPostTriggerWords());
            m_TMC.writeRegisterSequence(seq);
            m_ConfigDirty = false;
        } catch (DTSLException e) {
            throw new DTSLException(Messages.DEVICE_CONFIGURATION_FAILED.format(getName()), e);
        }
    }

    private int getPostTriggerWords() {
        int triggerWords = 0;
        if (m_PostTriggerCaptureSize != -1) {
            triggerWords = (m_RAMDepth * m_PostTriggerCaptureSize) / 100;
            if (triggerWords == 0)
            {
                triggerWords = 1;
            }
        }
        return triggerWords;
    }

    @Override
    synchronized protected void preStart() throws DTSLException
    {
        if (m_ConfigDirty || postTriggerCaptureRequired()) {
            commitRuntimeConfig();
        }
        super.preStart();

    }

    protected boolean postTriggerCaptureRequired() {
        if (m_PostTriggerCaptureSize != -1) {
            return true;
        }
        return false;
    }

    @Override
    synchronized protected void startTraceCapture() throws DTSLException
    {
        try
        {
            clearCachedTrace();
        }
        catch (DTSLException e)
        {
            // ignore
        }
        
        try
        {
            Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();

            m_TMC.startFormatter(this);

            // set the write pointer to the start of the buffer
            long bufAddr = m_TMC.getBufferAddress();
            seq.add(TMCRegisters.RWP, bufAddr & 0xFFFFFFFFL);
            if (m_TMC.getMode().equals(CSTMC.Mode.ETR) ||
                m_TMC.getMode().equals(CSTMC.Mode.ETR_SCATTER_GATHER)) {
                seq.add(TMCRegisters.RWPHI, (bufAddr >> 32) & 0xFFFFFFFFL);
            }
            
            // write CTL to enable TMC
            seq.add(TMCRegisters.CTL, TMCRegisters.CTL_TraceCaptEn);

            // write all registers in one go
            m_TMC.writeRegisterSequence(seq);
        }
        catch (DTSLException e)
        {
            throw new DTSLException(Messages.CAPTURE_START_FAILED, e);
        }

   }

    @Override
    protected void flushTrace() throws DTSLException
    {
        m_TMC.flushFormatter();
    }

    @Override
    synchronized protected void stopTraceCapture() throws DTSLException
    {
        try
        {
            m_TMC.waitForTMCReady();

            // disable the TMC
            m_TMC.writeRegister(TMCRegisters.CTL, 0);

            // get status
            int status = m_TMC.readRegister(TMCRegisters.STS);

            // set position
            updatePosition(status);

            // If there was a trigger, the remaining TRG counter gives the position of the trigger:
            //
            // TriggerPosition = DataAvailable - (StartingValueOfTRGRegister - TRGCounterReg) * 4
            //
            // StartingValueOfTRGRegister = RAMDepth * PostTriggerCaptureSize / 100

            boolean triggered = (status & TMCRegisters.STS_Triggered) != 0;

            if (triggered) {
                int trgCounter = m_TMC.readRegister(TMCRegisters.TRG); // the value of TrgCounter
                long dataAvailable = getTraceDataAvailable();

                // calculate the position of the trigger from the start of the captured data
                if (dataAvailable > 0) {
                    m_TriggerPos = (dataAvailable - (((getPostTriggerWords() - trgCounter) * 4)));
                    // if final value is -ve then set this to the top of the buffer
                    if (m_TriggerPos < 0) {
                        m_TriggerPos = 0;
                    }
                }

            } else {
                m_TriggerPos = -1;
            }

        }
        catch (DTSLException e)
        {
            throw new DTSLException(Messages.CAPTURE_STOP_FAILED, e);
        }
    }


    synchronized void checkStatus()
    {
        try
        {
            while (isConnected())
            {
                if (isActive()) {
                    this.wait(m_PollInterval);
                } else {
                    this.wait();
                }

                if (isActive()) {
                    int status = m_TMC.readRegister(TMCRegisters.STS);

                    updatePosition(status);

                    if ((status & TMCRegisters.STS_TMCReady) != 0
                      &&(status & TMCRegisters.STS_Triggered) != 0) {
                        stopCapture();

                        notifyTraceStopped(ITraceListener.StopReason.TRIGGER, 0);
                    }
                }
            }
        }
        catch (DTSLException e)
        {
            // not much we can do
        }
        catch (InterruptedException e)
        {
            // not much we can do
        }
    }

    private void updatePosition(int status) throws DTSLException {
        long writePos = getWritePos();
        boolean wrapped = getWrapped(status);

        if ((getWritePosition() != writePos) || (m_Wrapped != wrapped))
        {
            m_WritePos = writePos;
            m_Wrapped = wrapped;

            notifyOfProgressEvent( new TraceProgressStatusEvent(getTraceDataAvailable(), getMaxCaptureSize(), 1, wrapped, wrapped, getTriggered(status)));
        }
    }

    protected long getWritePos() throws DTSLException
    {
        return m_TMC.readRegisterAsLong(TMCRegisters.RWP);
    }

    private static boolean getWrapped(int status)
    {
        return (status & TMCRegisters.STS_Full) != 0;
    }

    private static boolean getTriggered(int status)
    {
        return (status & TMCRegisters.STS_Triggered) != 0;
    }

    @Override
    synchronized public long getMaxCaptureSize()
    {
        return m_MaxCaptureWords * 4;
    }

    @Override
    synchronized public long setMaxCaptureSize(long maxBytes) throws DTSLException
    {
        if (maxBytes < 0)
        {
            throw new DTSLException(Messages.INVALID_CAPTURE_SIZE.format(HexNumberHelper.toHexString(maxBytes)));
        }

        if ((m_RAMDepth != -1) && (maxBytes > (m_RAMDepth * 4)))
        {
            maxBytes = m_RAMDepth * 4;
        }

        m_MaxCaptureWords = maxBytes / 4;

        return m_MaxCaptureWords * 4;
    }

    @Override
    synchronized public int getPostTriggerCaptureSize()
    {
        return m_PostTriggerCaptureSize;
    }

    @Override
    synchronized public void setPostTriggerCaptureSize(int size)
    {
        if (size >= 100) {
            throw new IndexOutOfBoundsException();
        }

        m_PostTriggerCaptureSize = size;
        m_ConfigDirty = true;
    }

    @Override
    synchronized public long getCaptureSize() throws DTSLException
    {
        checkNotActive();
        return getTraceDataAvailable();
    }

    @Override
    synchronized public long getNewCaptureSize() throws DTSLException
    {
        return getCaptureSize();
    }

    @Override
    synchronized public boolean hasWrapped() throws DTSLException
    {
        checkNotActive();
        return m_Wrapped;
    }

    @Override
    synchronized public void clearTrace() throws DTSLException
    {
        checkNotActive();

        m_WritePos = 0L;
        m_Wrapped = false;
        m_TriggerPos = -1L;

        notifyTraceCleared();
     }

    @Override
    synchronized public long getTriggerPosition() throws DTSLException
    {
        checkNotActive();

        return m_TriggerPos;
    }

    @Override
    synchronized protected DataPipeline makeDataPipeline(Map<Integer, ByteBuffer> sources, long position,
            long size) throws DTSLException {
        
        long bytesAvailable = getTraceDataAvailable();
        
        DataPipeline pipeline = null;
        FormatterMode mode = m_TMC.getFormatterMode();
        if ((mode == FormatterMode.CONTINUOUS) || (mode == FormatterMode.NORMAL)) {
            pipeline = PipelineFactory.makeCoreSightPipeline(bytesAvailable, sources, position, size);
        } else { // unformatted modes
            // the footer size is dependent on the master access bus width
            int maxFooterSize = getMaxFooterSize(); // e.g. for 32-bit/4-byte it could be 16 bytes
            pipeline = PipelineFactory.makeETBBypassPipeline(bytesAvailable, maxFooterSize, sources, position, size);
        }
        
        return pipeline;
    }

    private int getMaxFooterSize() {
        // the formula for the snapshot footer size is 4 words * width in bytes 
        return 4 * m_TMC.getMemoryWidth().getWidthInBytes();
    }
    
    @Override
    protected ByteBuffer readFromTraceDevice(long position, long size) throws DTSLException
    {
        long bytesAvailable = getTraceDataAvailable();
        long startPos = (((m_RAMDepth + (getWritePosition() / 4)) * 4) - bytesAvailable) % (m_RAMDepth * 4); // bytes

        // adjust starting position, if it should start later still
        startPos = startPos + position;

        // wrap round if the position is beyond the end of the usable buffer
        if ((startPos / 4) >= m_TMC.getBufferSize()) {
            startPos = startPos - (m_TMC.getBufferSize() * 4);
        }
        
        return readTraceData(startPos, (int)size);
    }

    @Override
    protected long getTraceDataAvailable() throws DTSLException
    {
        long wordsInBuffer = m_Wrapped ? m_RAMDepth : (getWritePosition() / 4);
        return Math.min(m_MaxCaptureWords, wordsInBuffer) * 4;
    }

    protected long getWritePosition() { // bytes
        return m_WritePos;
    }

    private ByteBuffer readTraceData(long startPos, int len) throws DTSLException
    {
        ByteBuffer bufData = ByteBuffer.allocate(len);

        try {
            byte[] buf = new byte[4096];

            // read from memory
            int overflow = (int)(startPos % m_TMC.getMemoryWidth().getWidthInBytes());
            int bytesLeft = len + overflow;
            long srcPos = startPos - overflow;
            
            // first read could be partial, to force alignment
            int thisChunk = Math.min(buf.length, bytesLeft);
            if ((srcPos + thisChunk) > (m_RAMDepth * 4)) { 
                thisChunk = (int)((m_RAMDepth * 4) - srcPos);
            }
            
            readMemoryFromDevice(srcPos, thisChunk, buf);
            ByteBuffer srcBuf = ByteBuffer.wrap(buf, overflow, thisChunk - overflow);
            bufData.put(srcBuf);
            
            // remaining reads are full buffer size; first read sets them perfectly aligned relative to the read pointer
            srcPos += thisChunk;
            srcPos = srcPos % (m_RAMDepth * 4);
            bytesLeft -= thisChunk;
            
            while (bytesLeft > 0) {
                thisChunk = Math.min(buf.length, bytesLeft);
                if ((srcPos + thisChunk) > (m_RAMDepth * 4)) { 
                    thisChunk = (int)((m_RAMDepth * 4) - srcPos);
                }

                readMemoryFromDevice(srcPos, thisChunk, buf);
                srcBuf = ByteBuffer.wrap(buf, 0, thisChunk);
                bufData.put(srcBuf);

                srcPos += thisChunk;
                srcPos = srcPos % (m_RAMDepth * 4);
                bytesLeft -= thisChunk;
             }
        }
        catch (DTSLException e)
        {
            throw new DTSLException(Messages.GET_DATA_FAILED.format(len), e);
        }
        
        bufData.rewind();
        return bufData;
    }

    /**
     * Perform a read of the TMC SRAM via the TMC device
     * 
     * @param address start address (the address will be aligned if required).
     * @param count number of bytes to read (any size can be supplied, but will default to a multiple of 32-bit word reads.
     * @param buf the buffer to read the data into.
     * @throws DTSLException in the event the read fails.
     */
    protected void readMemoryFromDevice(long address, int count, byte[] buf)
            throws DTSLException {
        m_TMC.memRead(address>>>32, address & 0xFFFFFFFFL, RDDI_ACC_SIZE.RDDI_ACC_WORD, 0, count, buf);
    }

    synchronized void setStatusPollInterval(int interval)
    {
        m_PollInterval = interval;
    }


    synchronized public void setFormatterMode(FormatterMode mode) throws DTSLException {
        if (isConnected()) {
            throw new DTSLException(Messages.ETB_CONFIG_CHANGE_OPEN_CONNECTION);
        }
        m_TMC.setFormatterMode(mode);
        m_ConfigDirty = true;
    }

    synchronized public FormatterMode getFormatterMode() {
        return m_TMC.getFormatterMode();
    }
    
    @Override
    public TraceDataFormat getSourceDataFormat(int streamID) {
        switch (getFormatterMode()) {
        case BYPASS:
            if (streamID == -1) {
                return TraceDataFormat.ETB_BYPASS;
            } else {
                return TraceDataFormat.SOURCE_DATA;
            }
        case NORMAL:
        case CONTINUOUS:
            if (streamID == -1 ||
                streamID  == -2 || streamID == 0) {
                return TraceDataFormat.CORESIGHT;
            } else {
                return TraceDataFormat.SOURCE_DATA;
            }
        default:
            return TraceDataFormat.SOURCE_DATA;
        }
    }

    @Override
    public Map<String, String> getMetadata(int streamID) {
        Map<String, String> metadata = super.getMetadata(streamID);
        
        // (virtual) ETB bypass buffer footer:
        if (getSourceDataFormat(streamID).equals(TraceDataFormat.ETB_BYPASS)) {
            metadata.put(METADATA_ETB_BYPASS_FOOTER_SIZE, Integer.toString(getMaxFooterSize()));
        }

        return metadata;
    }
    
    private void startStatusThread()
    {
        m_StatusThread = new Thread(new Runnable() { @Override public void run() { checkStatus(); } }, "ETB status thread");
        m_StatusThread.start();
    }

    private void stopStatusThread() throws DTSLException
    {
        Thread statusThread = null;
        synchronized(this)
        {
            if (m_StatusThread != null)
            {
                statusThread = m_StatusThread;
                m_StatusThread = null;
            }
        }

        if (statusThread != null)
        {
            try {
                statusThread.join();
            }
            catch (InterruptedException e)
            {
                throw new DTSLException(Messages.CAPTURE_STOP_FAILED, e);
            }
        }
    }

    @Override
    protected int getProgressMessageInterval()
    {
        return m_PollInterval;
    }
}
