package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.ITraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.interfaces.TraceDataFormat;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.NumberUtils;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * BBB backed trace capture. This class uses the BBB component to implement
 * a trace capture component with a single built in BBB trace source.
 */
public class BBBTraceCapture extends ConnectableTraceCaptureBase
{
    /** the BBB device */
    private ConnectableDevice m_BBB;

    /** the thread which checks the capture status */
    private Thread m_StatusThread;
    
    /** the poll interval to check the capture status */
    private int m_PollInterval = 100;

    /** write pointer into the capture buffer */
    private long m_WritePos = 0;
    
    /** address of the output buffer */
    private long m_BufferAddr;
    
    /** output buffer write pointer has wrapped around */
    private boolean m_Wrapped = false;

    /**
     * The single built-in source, created in the constructor; every public addTraceSource overload
     * rejects further sources.
     */
    private BBBTraceSource m_TraceSource = null;
    
    /** used as invalid SRAMWidth value */
    static final int INVALID_RAM_SIZE = -1;

    /** SRAM width in log2 (i.e. address bits) */
    private int m_SRAMWidth = INVALID_RAM_SIZE;
    
    /** used as invalid pointer mask */
    static final int INVALID_POINTER_MASK = -1;
    
    /** this is used to set the size of the capture buffer */
    private int m_PointerMask = INVALID_POINTER_MASK;
    
    /**
     * the configuration needs to be committed either when connected to the device or
     * when started. It is marked as dirty and committed on connect and, if still dirty, on start.
     */
    boolean m_ConfigDirty = true;
    
    /**
     * Create a new BBBTraceCapture component describes the identified BBB.
     * This component implements connection/disconnection of the BBB device and also
     * provides the logic to enable/disable and read the capture buffer.
     * 
     * @param configuration The configuration to create this trace capture component under
     * @param deviceNo The device number (RDDI index) which identifies the BBB in the configuration.
     * @param name name of the capture component
     * @param core the core device which this trace capture component is connected to
     * @throws DTSLException
     */
    public BBBTraceCapture(IConfiguration configuration, int deviceNo, String name, IDevice core) throws DTSLException {
        super(configuration, name);

        m_BBB = new ConnectableDevice(configuration, deviceNo, name);

        m_TraceSource = new BBBTraceSource(configuration, deviceNo, 0, name);
        // Calls the base method directly because this class's own addTraceSource overloads always
        // throw.
        super.addTraceSource(m_TraceSource, core.getName());
    }

    /**
     * Connect the trace capture and trace source components and check their state
     */
    @Override
    public void connect() throws DTSLException {
        if (m_BBB.isConnected()) {
            throw new DTSLException(Messages.TRACE_CAPTURE_ALREADY_CONNECTED.format(getName()));
        }
        
        // The SRAM width must be set first: commitRuntimeConfig derives the pointer mask from it,
        // and an unset width of -1 would give a mask of -5.
        if (getSRAMWidth() == INVALID_RAM_SIZE) {
            throw new DTSLException(Messages.BBB_SRAMWIDTH_NOT_SET.format(getName()));
        }
        
        try {
            doConnect();
        } catch (DTSLException e) {
            // Undo a partial connect, such as a connected device or a started status thread,
            // before reporting the failure.
            disconnect();
            throw new DTSLException(Messages.CONNECTION_FAILED.format(getName()), e);
        }

        // The base connect runs only once the device is connected and the configuration committed.
        super.connect();
    }

    /**
     * Connect the BBB device, start the status thread and commit the configuration.
     * 
     * @throws DTSLException
     */
    private synchronized void doConnect() throws DTSLException {
        // Checked again under the lock, since the check in connect is made outside it.
        if (m_BBB.isConnected()) {
            throw new DTSLException(Messages.TRACE_CAPTURE_ALREADY_CONNECTED.format(getName()));
        }
        
        // The device must be connected before the status thread starts, because checkStatus leaves
        // its loop as soon as isConnected returns false.
        m_BBB.connect();

        // Create status thread
        startStatusThread();
        
        // Clears m_ConfigDirty, so preStart writes again only if setMaxCaptureSize has changed the
        // mask since.
        commitRuntimeConfig();
    }

    /**
     * disconnect this trace capture
     */
    @Override
    public void disconnect() {
        synchronized(this) {
            m_TraceSource.disconnect();
            
            m_BBB.disconnect();

            // Wake the status thread so that it sees the disconnection and exits
            this.notify();
        }
        // Joined outside the synchronized block: the woken status thread must take this monitor
        // again to return from wait, so joining while holding it would never return.
        try {
            stopStatusThread();
        } catch (DTSLException e) {
            // ignored
        }
        super.disconnect();
    }
    
    @Override
    public boolean isConnected() {
        return m_BBB.isConnected();
    }

    @Override
    public synchronized void postConnect() throws DTSLException {
        m_BBB.postConnect();

        // locate buffer base address by reading register 3, bottom 3 bits cleared
        m_BufferAddr = m_BBB.readRegister(BBBRegisters.BASE) & ~7 & 0xffffffffL;

        // mark write pointer to start of trace buffer
        m_WritePos     = 0;
    }

    
    @Override
    public synchronized void preDisconnect() throws DTSLException {
        m_BBB.preDisconnect();
    }

    @Override
    public boolean hasPersistentTrace() {
        return false;
    }

    /**
     * Method used to commit the BBB runtime configuration to the device.
     * <p>
     * Called on connect and, if the configuration has changed, before start.
     * 
     * @throws DTSLException if something goes wrong
     */
    private void commitRuntimeConfig() throws DTSLException {
        // The default mask gives the largest buffer for the SRAM width. Buffer bytes are 2^(mask +
        // 4), so a width of 16 gives mask 12 and 65536 bytes.
        if (m_PointerMask == INVALID_POINTER_MASK) {
            m_PointerMask = m_SRAMWidth - 4;
        }

        try {
            Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();
            
            // Read-modify-write keeps the register 1 bits outside the fields changed below.
            long masterVal = m_BBB.readRegister(BBBRegisters.MASTER);
            masterVal     &= ~BBBRegisters.MASTER_Mask;                // clear pointer mask field
            // The mask is at most 28, for a width of 32, so it fits the 5-bit field just cleared.
            masterVal     |= (long) m_PointerMask;
            masterVal     &= ~BBBRegisters.MASTER_TStopEn;
            masterVal     &= ~BBBRegisters.MASTER_TStartEn;
            masterVal     &= 0x7fffffffL;           // clear enable bit
            // Committing leaves capture disabled; only startTraceCapture sets bit 31 again.
            seq.add(BBBRegisters.MASTER, masterVal);

            seq.add(BBBRegisters.FLOW, 0);
            
            m_BBB.writeRegisterSequence(seq);
            // Cleared only after the write succeeds, so a failed commit is retried by preStart.
            m_ConfigDirty = false;
        } catch (DTSLException e) {
            throw new DTSLException(Messages.DEVICE_CONFIGURATION_FAILED.format(getName()), e);
        }
    }

    /**
     * Commit the configuration (which includes the capture buffer pointer mask)
     * before the capture is started if it has changed.
     * 
     * @see com.belbelio.debug.dtsl.components.ConnectableTraceCaptureBase#preStart()
     */
    @Override
    protected void preStart() throws DTSLException {
        // Skips a second write when connect already committed and nothing has changed since.
        if (m_ConfigDirty) {
            commitRuntimeConfig();
        }
        super.preStart();
    }

    /**
     * Start the trace capture by resetting the write position and setting the enable bit.
     * 
     * @see com.belbelio.debug.dtsl.components.ConnectableTraceCaptureBase#startTraceCapture()
     */
    @Override
    protected synchronized void startTraceCapture() throws DTSLException {
        try {
            Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();
       
            /* mark the write position to start of the buffer */
            m_WritePos = 0;
            
            // m_WritePos is 0 here, so register 0 is written with 0. This rewinds the position and
            // also clears bit 2, which is read back as the wrapped flag.
            seq.add(BBBRegisters.POSITION, m_WritePos & BBBRegisters.POSITION_PointerMask);            // ensure 3 least significant bits are clear
    
            /* start capturing trace data */
            int master = m_BBB.readRegister(BBBRegisters.MASTER);
            // Bit 31 is the enable bit. The position write comes first in the same sequence, so
            // capture begins at offset 0.
            seq.add(BBBRegisters.MASTER, master | BBBRegisters.MASTER_En);
            
            m_BBB.writeRegisterSequence(seq);
        } catch (DTSLException e) {
            throw new DTSLException(Messages.CAPTURE_START_FAILED, e);
        }
    }

    @Override
    protected synchronized void stopTraceCapture() throws DTSLException {
        try {
            int master = m_BBB.readRegister(BBBRegisters.MASTER);
            // Only the enable bit is cleared. The position is read afterwards so that
            // getCaptureSize sees the final write pointer.
            m_BBB.writeRegister(BBBRegisters.MASTER, master & 0x7fffffff);
            
            updatePosition();
        } catch (DTSLException e) {
            throw new DTSLException(Messages.CAPTURE_STOP_FAILED, e);
        }
    }

    /**
     * Thread which monitors capture size and notifies listeners. This also checks the enable
     * bit which shows that capture is enabled and notifies listeners if this stops
     */
    synchronized void checkStatus() {
        // Runs on the status thread and holds this monitor except while inside wait, so other
        // synchronized methods run only during the wait. Any DTSLException or interrupt ends the
        // thread.
        try {
            // Stop this thread when the run-control is disconnected
            while (isConnected()) {
                // If the trace source is active, poll periodically.
                // If inactive we must still wait around for the capture state to change to active.
                if (isActive()) {
                    this.wait(m_PollInterval);     // check capture size periodically
                }
                else {
                    // While inactive it wakes only on notify, such as the one in disconnect.
                    this.wait();
                }

                // Checked again because the state may have changed during the wait.
                if (isActive()) {
                    updatePosition();

                    int status = m_BBB.readRegister(BBBRegisters.MASTER);
                    // The device cleared the enable bit itself, so capture ended without
                    // stopTraceCapture; listeners are told TRIGGER with data 0.
                    if ((status & BBBRegisters.MASTER_En) == 0) {
                        // Bring the capture state in line with the device
                        stopCapture();
                        
                        notifyTraceStopped(ITraceListener.StopReason.TRIGGER, 0);
                    }
                }
            }
        } catch (DTSLException e) {
            // status thread exits
        } catch (InterruptedException e) {
            // status thread exits
        }
    }

    /**
     * Check the buffer position. If it has changed notify any progress listeners
     */
    private void updatePosition() throws DTSLException {         
        // readRegister gives an int. The long mask keeps the value unsigned, so offsets with bit
        // 31 set stay positive.
        long positionRegVal = 0xffffffffL & m_BBB.readRegister(BBBRegisters.POSITION);
        
        long writePos = getWritePos(positionRegVal);
        
        boolean wrapped = getWrapped(positionRegVal);

        // Notify clients of change to position
        if (m_WritePos != writePos || m_Wrapped != wrapped) {
            // Events go out only on a change, not on every poll.
            m_WritePos = writePos;
            m_Wrapped = wrapped;

            notifyOfProgressEvent(new TraceProgressStatusEvent(getTraceDataAvailable(),
                getMaxCaptureSize(), 1, wrapped, wrapped, false));
        }
    }
    
    /**
     * Example: a register value of 0x1234 gives write position 0x1230 with the wrapped flag set.
     */
    private static boolean getWrapped(long positionRegVal) {
        /*
         * Wrapped flag. This is bit 2 of the position register value
         */
        if ((positionRegVal  & BBBRegisters.POSITION_Wrap) != 0L)
            return true;

        return false;
    }

    /**
     * @param positionRegVal position register value to read
     * @return the write position held in the position register
     */
    private static long getWritePos(long positionRegVal) {
        return positionRegVal & BBBRegisters.POSITION_PointerMask;          // mask off the bottom 3 bits
    }

    /**
     * return the capture buffer size on BBB.
     * 
     * @return the capture buffer size
     */
    @Override
    public synchronized long getMaxCaptureSize() {
        // While the mask is unset (-1) this gives 8.
        return 1L << (m_PointerMask + 4);
    }

    @Override
    public synchronized long setMaxCaptureSize(long size) throws DTSLException {
        // A size of 0 is accepted and gives the smallest buffer of 16 bytes.
        if (size < 0) {
            throw new DTSLException(Messages.INVALID_CAPTURE_SIZE.format(HexNumberHelper.toHexString(size)));
        }
        
        if (m_SRAMWidth == INVALID_RAM_SIZE)
            throw new DTSLException(Messages.BBB_SRAMWIDTH_NOT_SET.format(getName()));

        // The result is rounded down, but never below 16 bytes or above 2^SRAMWidth. With a width
        // of 16, a request of 5000 gives mask 8 and 4096 bytes, and 100000 gives mask 12 and 65536
        // bytes.
        int pointerMask = 0;

        // Pick the largest power of 2 buffer size that does not exceed the requested size
        while (pointerMask < (m_SRAMWidth - 4)) {
            long nextSize = 1L << (pointerMask + 1 + 4);        // increase in powers of 2 => shift
            if (nextSize > size)
                break;
            
            pointerMask++;
        } 

        // Not written to the device here; preStart commits it because the configuration is marked
        // dirty.
        m_PointerMask = pointerMask;
        
        // Mark the configuration as dirty so that it is committed before the next start
        m_ConfigDirty = true;
        
        // Same value as getMaxCaptureSize.
        return ((1L << m_PointerMask) << 4);
    }

    /**
     * <em>specific to BBB design</em>
     * 
     * Set the size of the capture buffer. The SRAM width is set to log2 of the given size.
     * 
     * @param size the new size of the capture buffer in bytes
     */
     public void setTraceBufferSize(long size) throws DTSLException {
         // setSRAMWidth checks the range of the result; 65536 gives a width of 16.
         int sramWidth = NumberUtils.logBase2(size);
         setSRAMWidth(sramWidth);
     }

    /**
     * Set the number of bits of address RAM (i.e. 2^sramWidth) as the maximum capture buffer size.
     * 
     * @param sramWidth the number of address bits, from 4 to 32
     */
    public synchronized void setSRAMWidth(int sramWidth) throws DTSLException {
        // check the range
        if (sramWidth < 4 || sramWidth > 32) {
            // Width 4 gives mask 0 (16 bytes) and width 32 gives mask 28 (4 GiB).
            throw new DTSLException(Messages.BBB_INVALID_SRAMWIDTH.format(sramWidth, this.getName()));
        }
        
        m_SRAMWidth = sramWidth;

        /*
         * If the mask is unset or too large for the new width then force it to the largest valid value
         */
        if (m_PointerMask == INVALID_POINTER_MASK || m_PointerMask > (sramWidth - 4) )
            m_PointerMask = m_SRAMWidth - 4;
    }
    
    /**
     * @return the SRAM width (number of address bits), or -1 if not set
     */
    public synchronized int getSRAMWidth() {
        return m_SRAMWidth;
    }
    
    /**
     * @return -1 as this is not supported but is an API requirement
     */
    @Override
    public synchronized int getPostTriggerCaptureSize() {
        return -1;
    }

    /**
     * This is not supported but needs an implementation for API requirement
     * 
     * @param cycles must be 0 cycles (we do not support post trigger capture)
     */
    @Override
    public synchronized void setPostTriggerCaptureSize(int cycles) {
        if (cycles != 0) {
            // Only 0 is accepted, as post-trigger capture is not supported.
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public synchronized long getCaptureSize() throws DTSLException {
        // The size comes from m_WritePos and m_Wrapped, which the status thread refreshes only
        // while capture is active.
        checkNotActive();

        // The capture size is only representable when the capture buffer is stopped
        return getTraceDataAvailable();
    }
    
    @Override
    public synchronized long getNewCaptureSize() throws DTSLException {
        // New data is not tracked separately, so this is the whole capture size.
        return getCaptureSize();
    }
    
    @Override
    public synchronized boolean hasWrapped() throws DTSLException {
        checkNotActive();

        return m_Wrapped;
    }

    @Override
    public synchronized void clearTrace() throws DTSLException {
        checkNotActive();

    	// rewind SRAM pointer and clear wrapped bit
    	m_WritePos = 0;
    	// Only the software view is reset; the device position register is rewound by the next
    	// startTraceCapture.
    	m_Wrapped = false;
    	
    	notifyTraceCleared();
    }

    /**
     * Unsupported, but we return -1 instead of throwing an exception to support API
     * @return -1 because triggers are not supported
     */
    @Override
    public synchronized long getTriggerPosition() throws DTSLException {
        checkNotActive();

        /* post trigger capture is not supported so return -1 */
        return -1;
    }
    
    @Override
    protected DataPipeline 
    makeDataPipeline(Map<Integer, ByteBuffer> sources, long position, long size) 
        throws DTSLException
    {
        return PipelineFactory.makeRawPipeline(getTraceDataAvailable(), 1, sources, position, size);        
    }

    @Override
    protected void 
    getDataFromBuffer(DataPipeline pipeline) throws DTSLException
    {
        byte[] buffer = fetchTraceData(pipeline.getReadStart(), (int)pipeline.getReadSize());
        pipeline.push(buffer);
        pipeline.flush();
    }

    @Override
    protected long getTraceDataAvailable() {
        long maxCaptureSize = this.getMaxCaptureSize();
        
        // Before wrapping, data runs from offset 0 to the write pointer; after wrapping, the whole
        // buffer holds data. A 65536-byte buffer at write position 0x1000 holds 4096 bytes
        // unwrapped and 65536 wrapped.
        long bytesInBuffer = m_Wrapped ? maxCaptureSize : m_WritePos;
        return Math.min(maxCaptureSize, bytesInBuffer);
    }

    private synchronized byte[] fetchTraceData(long position, int length) throws DTSLException {
        // read captured trace data from the capture memory
        int bytesLeft    = length;

        int bytesAvailable = (int)getTraceDataAvailable();
        long bufferSize = this.getMaxCaptureSize();
        
        // Offset of the oldest byte: 0 before wrapping, otherwise the write pointer itself.
        // Example: size 65536, wrapped, write position 0x1000 gives 0x1000; a position of 0xF800
        // then gives 0x10800, folded to 0x800.
        long startPos = (bufferSize + m_WritePos - bytesAvailable) % bufferSize;
        startPos += position;
        // One subtraction is enough only while position is below the buffer size.
        if (startPos >= bufferSize)
            startPos -= bufferSize;

        // result buffer
        byte[] bufData = new byte[bytesLeft];

        try {
            // create temporary buffer to hold data, divide read into several chunks because
            // we don't want to create a temporary buffer the size of the whole trace buffer
            byte[] buf  = new byte[4096];

            // now read 4K blocks of data from capture memory
            // take care of buffer wrap around
            long    srcPos = startPos;
            int     dstPos = 0;

            while (bytesLeft > 0) {
                int thisChunk = Math.min(4096, bytesLeft);
                // No read crosses the buffer end; the next chunk starts at offset 0 through the
                // modulo below.
                if (srcPos + thisChunk > bufferSize) {
                    thisChunk = (int)(bufferSize - srcPos);
                }

                // m_BufferAddr is read from register 3 in postConnect, so data reads rely on
                // postConnect having run.
                long addr = m_BufferAddr + srcPos;

                // read data
                m_BBB.memRead(0, addr, RDDI_ACC_SIZE.RDDI_ACC_WORD, 0, thisChunk, buf);

                // move data
                System.arraycopy(buf, 0, bufData, dstPos, thisChunk);

                bytesLeft -= thisChunk;
                srcPos    += thisChunk;
                srcPos    %= bufferSize;
                dstPos    += thisChunk;
            }
        } catch (DTSLException e) {
            throw new DTSLException(Messages.GET_DATA_FAILED.format(length), e);
        }
        
        return bufData;
   }

    private void startStatusThread() {
        // The thread cannot enter checkStatus until doConnect, which holds this monitor, returns.
        m_StatusThread = new Thread(new Runnable() { @Override public void run() { checkStatus(); } }, "BBB status thread");
        m_StatusThread.start();
    }

    private void stopStatusThread() throws DTSLException {
        Thread statusThread = null;
        
        // Take the status thread reference and clear it so only one caller joins it
        synchronized (this) {
            if (m_StatusThread != null) {
                statusThread = m_StatusThread;
                m_StatusThread = null;
            }
        }

        // Null when no thread was started or another caller already took it.
        if (statusThread != null)
            try {
                statusThread.join();
            } catch (InterruptedException e) {
                // disconnect ignores this failure and carries on.
                throw new DTSLException(Messages.CAPTURE_STOP_FAILED, e);
            }
    }

    /**
     * Unsupported because the trace source is built in. We throw an exception to help with API debug
     */
    @Override
    public synchronized void addTraceSource(ITraceSource source) throws DTSLException {
        // Rejected so that the built-in source stays the only one.
        throw new DTSLException(Messages.ADDING_TRACE_SOURCES_NOT_ALLOWED);
    }

    /**
     * Unsupported because the trace source is built in. We throw an exception to help with API debug
     */
    @Override
    public synchronized void addTraceSource(ITraceSource source, String device) throws DTSLException {
        throw new DTSLException(Messages.ADDING_TRACE_SOURCES_NOT_ALLOWED);
    }

    /**
     * Unsupported because the trace source is built in. We throw an exception to help with API debug
     */
    @Override
    public synchronized void addTraceSource(ITraceSource source, int device) throws DTSLException {
        throw new DTSLException(Messages.ADDING_TRACE_SOURCES_NOT_ALLOWED);
    }

    @Override
    public TraceDataFormat getSourceDataFormat(int streamID) {
        return TraceDataFormat.SOURCE_DATA;
    }

    @Override
    protected String getSourcesForMetadata(int streamID)
    {
        return null;
    }
}
