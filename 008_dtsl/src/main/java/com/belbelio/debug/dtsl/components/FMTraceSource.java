package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IFMTraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.rddi.ITrace;
import com.belbelio.rddi.RDDIException;

/**
 * An ITraceSource implementation for ARM Fast Models.
 */
@Deprecated
public class FMTraceSource extends ARMCoreTraceSourceBase implements IFMTraceSource {

    /**
     * Constructor.
     *
     * @param configuration Pointer to the currently executing IConfiguration.
     * @param deviceNo devNo of this ITraceSource.
     * @param atbStreamID ATB stream id for this ITraceSource.
     * @param name Name of this ITraceSource.
     * @throws DTSLException
     */
    public FMTraceSource(IConfiguration configuration, int deviceNo, int atbStreamID, String name)
            throws DTSLException {
        super(configuration, deviceNo, atbStreamID, name, ITraceSource.TraceSourceEncodingType.FMT, "Fast Models Instruction trace");
        setSnapshotMode(true);

        // Trace config commands go through this ITrace, which is fetched once at construction.
        m_Trace = configuration.getTrace();
    }


    /**
     * Set our connection handle.
     * @param handle Connection handle for the trace control commands.
     */
    public void setConnectionHandle(int handle) {
        // Until this is called, commands are sent with the 0xffff handle.
        m_TraceConn = handle;
    }


    /**
     * ITraceSource::private interface
     * @return Returns the major version of the trace encoding.
     */
    public int getMajorVersion() {
        return 1;
    }


    /**
     * ITraceSource::private interface
     * @return Returns the minor version of the trace encoding.
     */
    public int getMinorVersion() {
        return 0;
    }



    /**
     * IFMTraceSource::
     * {@inheritDoc}
     */
    public int addTraceRange(long from, long to) throws DTSLException {
        // Every add or clear sends the command to the model first and then updates the local
        // store. Clear-all send failures are swallowed, so those stores change even when the
        // model never received or accepted the command.
        sendTraceRangeConfig(true, from, to);
        return m_Ranges.add(from, to);
    }

    /**
     * IFMTraceSource::
     * {@inheritDoc}
     */
    public void clearTraceRanges() throws DTSLException {
        sendTraceConfig(TRACEPOINT_RANGE_CLEARALL);
        m_Ranges.clearAll();
    }

    /**
     * IInstructionTraceSource::
     * {@inheritDoc}
     */
    public int addTriggerAddress(long address) throws DTSLException {
        sendTraceConfig(TRACEPOINT_TRIGGER, address);
        return m_Triggers.add(address);
    }

    /**
     * IInstructionTraceSource::
     * {@inheritDoc}
     */
    public void clearTrigger(int id) throws DTSLException {
        // The OFF command looks up the address by id in the store. It must therefore be sent
        // before the store entry is cleared, or the address is gone.
        sendClearTraceConfig(TRACEPOINT_TRIGGER, id);
        m_Triggers.clear(id);
    }

    /**
     * IInstructionTraceSource::
     * {@inheritDoc}
     */
    public void clearAllTriggers() throws DTSLException {
        sendTraceConfig(TRACEPOINT_TRIGGER_CLEARALL);
        m_Triggers.clearAll();
    }

    /**
     * IInstructionTraceSource::
     * {@inheritDoc}
     */
    public int addTraceStartPoint(long address) throws DTSLException {
        sendTraceConfig(TRACEPOINT_START, address);
        return m_Starts.add(address);
    }

    /**
     * IInstructionTraceSource::
     * {@inheritDoc}
     */
    public void clearTraceStartPoint(int id) throws DTSLException {
        sendClearTraceConfig(TRACEPOINT_START, id);
        m_Starts.clear(id);
    }

    /**
     * IInstructionTraceSource::
     * {@inheritDoc}
     */
    public void clearAllTraceStartPoints() throws DTSLException {
        sendTraceConfig(TRACEPOINT_START_CLEARALL);
        m_Starts.clearAll();
    }

    /**
     * IInstructionTraceSource::
     * {@inheritDoc}
     */
    public int addTraceStopPoint(long address) throws DTSLException {
        sendTraceConfig(TRACEPOINT_STOP, address);
        return m_Stops.add(address);
    }

    /**
     * IInstructionTraceSource::
     * {@inheritDoc}
     */
    public void clearTraceStopPoint(int id) throws DTSLException {
        sendClearTraceConfig(TRACEPOINT_STOP, id);
        m_Stops.clear(id);
    }

    /**
     * IInstructionTraceSource::
     * {@inheritDoc}
     */
    public void clearAllTraceStopPoints() throws DTSLException {
        sendTraceConfig(TRACEPOINT_STOP_CLEARALL);
        m_Stops.clearAll();
    }

    /**
     * IInstructionTraceSource::
     * {@inheritDoc}
     */
    public void clearTraceRange(int id) throws DTSLException {
        sendClearTraceConfig(TRACEPOINT_RANGE, id);
        m_Ranges.clear(id);
    }

    /**
     * IInstructionTraceSource::
     * {@inheritDoc}
     */
    public void clearAllTraceRanges() throws DTSLException{
        // Sends the same command and clears the same store as clearTraceRanges.
        sendTraceConfig(TRACEPOINT_RANGE_CLEARALL);
        m_Ranges.clearAll();
    }


    /**
     * Fast models can do triggers, start/stop points and ranges.
     * @return true, to indicate fast model can do trace trigger address.
     */
    public boolean hasTriggers()
    {
        return true;
    }

    /**
     * Fast models can do triggers, start/stop points and ranges.
     * @return true, to indicate fast model can do trace start point.
     */
    public boolean hasTraceStartPoints()
    {
        return true;
    }

    /**
     * Fast models can do triggers, start/stop points and ranges.
     * @return true, to indicate fast model can do trace stop point.
     */
    public boolean hasTraceStopPoints()
    {
        return true;
    }

    /**
     * Fast models can do triggers, start/stop points and ranges.
     * @return true, to indicate fast model can do trace range.
     */
    public boolean hasTraceRanges()
    {
        return true;
    }

    // private methods
    private void sendClearTraceConfig(String cmd, int id) throws DTSLException {
        // Builds "OFF,<core>,<address>", or "OFF,<core>,<start>,<end>" for ranges, with numbers in
        // decimal. RDDI errors reach the caller; a failed id lookup sends nothing, as an unknown
        // id has nothing to clear on the model.
        try {
            StringBuilder cmdstr = new StringBuilder();

            cmdstr.append("OFF,");

            // The core number is the device number minus 0x8000, so device 0x8002 sends core 2.
            int coreNo = m_device - FM_TRACE_SOURCE_BASE;
            cmdstr.append(Integer.toString(coreNo));
            cmdstr.append(",");

            if (cmd.equals(TRACEPOINT_RANGE)) {
                cmdstr.append(Long.toString(m_Ranges.getAddressStart(id)));
                cmdstr.append(",");
                cmdstr.append(Long.toString(m_Ranges.getAddressEnd(id)));
            } else {

                TraceAddressStore address_store = null;

                if (cmd.equals(TRACEPOINT_TRIGGER)) {
                    address_store = m_Triggers;
                } else if (cmd.equals(TRACEPOINT_START)) {
                    address_store = m_Starts;
                } else if (cmd.equals(TRACEPOINT_STOP)) {
                    address_store = m_Stops;
                }

                // A command that matches none of the stores sends only "OFF,<core>," with no
                // address.
                if (address_store != null) {
                    Long address = address_store.getAddress(id);
                    cmdstr.append(Long.toString(address));
                }

            }

            m_Trace.setConfigItem(m_TraceConn, cmd, cmdstr.toString());

        } catch (RDDIException r) {
            throw NativeLayer.wrapRDDIException(r);
        }  catch (DTSLException d){
            // Ignore, the store decides whether the id is known
        }
    }

    /**
     * Sends "ON,<core>,<address>". For example, core 1 at address 0x8000 gives "ON,1,32768".
     */
    private void sendTraceConfig(String cmd, long address) throws DTSLException {

        try {
            StringBuilder cmdstr = new StringBuilder();

            cmdstr.append("ON,");

            int coreNo = m_device - FM_TRACE_SOURCE_BASE;
            cmdstr.append(Integer.toString(coreNo));
            cmdstr.append(",");

            cmdstr.append(Long.toString(address));
            m_Trace.setConfigItem(m_TraceConn, cmd, cmdstr.toString());
        } catch (RDDIException r) {
            throw NativeLayer.wrapRDDIException(r);
        }
    }

    /**
     * Clear-all commands carry only the core number as their value.
     */
    private void sendTraceConfig(String cmd) {
        try {
            int coreNo = m_device - FM_TRACE_SOURCE_BASE;
            m_Trace.setConfigItem(m_TraceConn, cmd, Integer.toString(coreNo));
        } catch (RDDIException r) {
            // Ignore, we want to keep this method NO_EXCEPTION
        }
    }

    /**
     * Sends "ON,<core>,<start>,<stop>", or OFF when onOff is false. In this class it is only ever
     * called with true.
     */
    private void sendTraceRangeConfig(Boolean onOff, long start, long stop) throws DTSLException {
        try {
            StringBuilder cmdstr = new StringBuilder();

            if (onOff) {
                cmdstr.append("ON,");
            } else {
                cmdstr.append("OFF,");
            }

            int coreNo = m_device - FM_TRACE_SOURCE_BASE;
            cmdstr.append(Integer.toString(coreNo));
            cmdstr.append(",");

            cmdstr.append(Long.toString(start));
            cmdstr.append(",");
            cmdstr.append(Long.toString(stop));

            m_Trace.setConfigItem(m_TraceConn, TRACEPOINT_RANGE, cmdstr.toString());
        } catch (RDDIException r) {
            throw NativeLayer.wrapRDDIException(r);
        }
    }

    /**
     * The trigger, start, stop and range stores all share this one allocator instance.
     */
    private ETMComparatorAllocator m_comparatorIDs = new ETMComparatorAllocator();
    private TraceAddressStore m_Triggers = new TraceAddressStore(m_comparatorIDs);
    private TraceAddressStore m_Starts = new TraceAddressStore(m_comparatorIDs);
    private TraceAddressStore m_Stops = new TraceAddressStore(m_comparatorIDs);
    private RangeAddressesStore m_Ranges = new RangeAddressesStore(m_comparatorIDs);
    private ITrace m_Trace;

    /**
     * Placeholder handle until setConnectionHandle is called.
     */
    private int m_TraceConn = 0xffff;

    // Trace point config commands
    private static final String TRACEPOINT_RANGE = "tracepoint_range";
    private static final String TRACEPOINT_TRIGGER = "tracepoint_trigger";
    private static final String TRACEPOINT_START = "tracepoint_start";
    private static final String TRACEPOINT_STOP = "tracepoint_stop";

    private static final String TRACEPOINT_RANGE_CLEARALL = "tracepoint_range_clearall";
    private static final String TRACEPOINT_TRIGGER_CLEARALL = "tracepoint_trigger_clearall";
    private static final String TRACEPOINT_START_CLEARALL = "tracepoint_start_clearall";
    private static final String TRACEPOINT_STOP_CLEARALL = "tracepoint_stop_clearall";

    /**
     * Subtracted from the device number to get the core index sent to the model.
     */
    private final int FM_TRACE_SOURCE_BASE = 0x8000;
}
