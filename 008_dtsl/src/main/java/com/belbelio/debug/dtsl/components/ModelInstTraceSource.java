package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.NullTimestampMapper;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITimestampMapper;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.util.Tuple;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * A trace source for the Fast Models instruction trace component.
 * <p>
 * Start/stop points, ranges and triggers are kept on the host side and
 * written to the device registers during a
 * {@link #traceStart(ITraceCapture)} operation.
 */
public class ModelInstTraceSource extends ConnectableTraceSource implements IARMCoreTraceSource {
    /** The error message for non implmented functions */
    private static final String NOT_IMPLEMENTED = "Method not implemented: %s";

    /** Next ID to hand out for a start point, stop point, range or trigger */
    private int nextId;
 
    /** Trace start point addresses stored for each ID */
    private final Map<Integer, Long> starts = new TreeMap<Integer, Long>();
    
    /** Trace stop point addresses stored for each ID */
    private final Map<Integer, Long> stops = new TreeMap<Integer, Long>();
    
    /** Range start/end values as stored for each range ID */
    private final Map<Integer, Tuple<Long, Long>> ranges = new TreeMap<Integer, Tuple<Long, Long>>();

    /** Trigger addresses stored for each ID */
    private final Map<Integer, Long> triggers = new TreeMap<Integer, Long>();
    

    
    /**
	 * Constructs a model instruction trace source from the given configuration
	 * object.
	 * 
	 * @param configuration
	 *            the parent configuration for this trace source.
	 * @param deviceNo
	 *            the index of the parent device.
	 * @param streamID the ID of this trace source.
	 * @param name
	 *            the name for this trace source.
	 * @throws DTSLException
	 *             if an error occurs during construction of the trace
	 *             source.
	 */
    public ModelInstTraceSource(IConfiguration configuration, int deviceNo, int streamID, String name) throws DTSLException {
        // The description string ends in "v1.1", matching the 1 and 1 returned by getMajorVersion
        // and getMinorVersion.
        super(configuration, deviceNo, streamID, name, ITraceSource.TraceSourceEncodingType.FMT, "Fast Models Instruction trace v1.1");
    }



	/**
	 * Start and stop points, ranges and triggers live only on the host until this call. Edits made
	 * while trace runs reach the device only on the next start.
	 */
	@Override
    public void traceStart(ITraceCapture traceCapture) throws DTSLException {
        // When the source is disabled nothing is written, not even the enable register, so the
        // device keeps whatever it last held.
        if (isEnabled()) {
            /* build a sequence of device registers to write */
            RegisterWriteSequence writeRegs = new RegisterWriteSequence();

                // enable trace

                writeRegs.add(0x0, 0x1);

                // setup start/stop points
                setupStartStopPointRegs(writeRegs);

                // The register blocks follow each other with no gaps: start enables 0x01-0x10,
                // start values 0x11-0x30, stop enables 0x31-0x40, stop values 0x41-0x60, range
                // enables 0x61-0x70, range starts 0x71-0x90, range ends 0x91-0xB0, trigger enables
                // 0xB1-0xC0 and trigger values 0xC1-0xE0.
                setupTraceRangeRegs(writeRegs);
                setupTriggerRegs(writeRegs);

             
            // write regs to the device
            writeRegisterSequence(writeRegs);
        }
    }
    
    /**
     * Start and stop points use the same layout: 16 enable registers, then 16 two-word value
     * slots.
     */
    private void setupStartStopPointRegs(RegisterWriteSequence writeRegs) {
        /* There are independent start and stop point registers (16 of each)
         * so we don't need to perform a read-modify-write style register access
         * here. We just overwrite the existing registers as needed.
         */
        setupPointRegs(writeRegs, starts.values(), 0x1, 0x11, 16);
        // Stop enables begin at 0x31, right after the last start value pair (0x11 + 16*2 - 1 =
        // 0x30).
        setupPointRegs(writeRegs, stops.values(), 0x31, 0x41, 16);
    }
    
    /**
     * Always writes exactly numPoints enable registers. This relies on the add methods capping
     * each map at 16. Slots are filled by position, not by ID, so clearing an ID moves every later
     * point down one slot on the next start. Value registers of unused slots are not rewritten;
     * their enable bit is written 0 instead.
     */
    private void setupPointRegs(RegisterWriteSequence writeRegs, Collection<Long> pointVals, int pointEnableRegIdBase, int pointRegIdBase, int numPoints) {
        /* First enable registers for points in use */
        int id = pointEnableRegIdBase;
        // Enabled slots are always the lowest ones, one for each stored point.
        for (int i = 0; i < pointVals.size(); i++) {
            writeRegs.add(id++, 0x1);
        }
        /* Remaining enable regs should be disabled */
        for (int i = 0; i < numPoints - pointVals.size(); i++) {
            writeRegs.add(id++, 0x0);
        }
        /* Now the actual start/stop registers */
        id = pointRegIdBase;
        // TreeMap iteration runs in ascending ID order, so slot order follows the order in which
        // points were added.
        for (long point : pointVals) {
            addReg64(writeRegs, id, point);
            id+=2;
        }
     }

    /**
     * Splits a 64-bit address into two 32-bit registers, low word first. For example,
     * 0x1_8000_0000 writes 0x80000000 to id and 0x1 to id+1.
     */
    private void addReg64(RegisterWriteSequence writeRegs, int id, long val) {
        writeRegs.add(id, val & 0xFFFFFFFFL);
        writeRegs.add(id+1, (val & 0xFFFFFFFF00000000L) >>> 32);
    }

    /**
     * Range i gets its start at 0x71+2i and its end at 0x91+2i. Both loops walk the same TreeMap,
     * so the start and end of a slot always come from the same range.
     */
    private void setupTraceRangeRegs(RegisterWriteSequence writeRegs) {
        /* There are independent Start(I)/End(I) registers (16 of them)
         * so we don't need to perform a read-modify-write style register access
         * here. We just overwrite the existing registers as needed.
         */
        /* First enable registers for ranges in use */
        int id = 0x61;
        for (int i = 0; i < ranges.size(); i++) {
            writeRegs.add(id++, 0x1);
        }
        /* Remaining enable regs should be disabled */
        for (int i = 0; i < 0x10 - ranges.size(); i++) {
            writeRegs.add(id++, 0x0);
        }
        /* Now the actual start registers */
        id = 0x71;
        for (Tuple<Long, Long> range : ranges.values()) {
            addReg64(writeRegs, id, range.ta);
            id+=2;
        }
        /* Now the actual end registers */
        id = 0x91;
        for (Tuple<Long, Long> range : ranges.values()) {
            addReg64(writeRegs, id, range.tb);
            id+=2;
        }
     }
    
    /**
     * Same layout as points and ranges: 16 enables at 0xB1, then two-word trigger addresses from
     * 0xC1.
     */
    private void setupTriggerRegs(RegisterWriteSequence writeRegs) {
        /* There are independent TriggerI registers (16 of them)
         * so we don't need to perform a read-modify-write style register access
         * here. We just overwrite the existing registers as needed.
         */
        /* First enable registers for triggers in use */
        int id = 0xB1;
        for (int i = 0; i < triggers.size(); i++) {
            writeRegs.add(id++, 0x1);
        }
        /* Remaining enable regs should be disabled */
        for (int i = 0; i < 0x10 - triggers.size(); i++) {
            writeRegs.add(id++, 0x0);
        }
        /* Now the actual trigger registers */
        id = 0xC1;
        for (long trigger : triggers.values()) {
            addReg64(writeRegs, id, trigger);
            id+=2;
        }
    }
    /**
     * Unlike traceStart, this writes the disable even when the source is not enabled. Host-side
     * points, ranges and triggers are kept for the next start.
     */
    @Override
    public void traceStop(ITraceCapture traceCapture) throws DTSLException {
        // disable trace
        RegisterWriteSequence writeRegs = new RegisterWriteSequence();
        writeRegs.add(0x0, 0x0);
        
        // write regs to the device
        writeRegisterSequence(writeRegs);
    }


    /**
     * Fixed at 1.1, in step with the version in the constructor's description string.
     */
    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 1;
    }

    @Override
    public boolean hasContextIDs() {
        return false; //equivalent to getContexIdSize() == ContextIDSize.NONE
    }
    
    @Override
    public void setContextIDs(boolean enable) throws DTSLException {
    	// This throws an unchecked exception, not DTSLException, so callers that catch only
    	// DTSLException will not handle it. The same holds for every NOT_IMPLEMENTED method here.
    	throw new UnsupportedOperationException(String.format(NOT_IMPLEMENTED, "ModelInstTraceSource.setContextIDs"));
    }

    @Override
    public void setContextIDs(boolean enable, ContextIDSize contextSize) throws DTSLException {
    	throw new UnsupportedOperationException(String.format(NOT_IMPLEMENTED, "ModelInstTraceSource.setContextIDs"));
    }

    @Override
    public boolean contextIDsEnabled() {
        return false;
    }

    @Override
    public ContextIDSize getContextIDSize() {
        return ContextIDSize.NONE;
    }

    @Override
	public boolean hasCycleAccurate() {
		return false;
	}
    
    @Override
	public void setCycleAccurate(boolean enable) throws DTSLException {
    	throw new UnsupportedOperationException(String.format(NOT_IMPLEMENTED, "ModelInstTraceSource.setCycleAccurate"));
	}

    @Override
	public boolean isCycleAccurate() {
		return false;
	}

	@Override
    public boolean has32bitThumb() {
        return false;
    }

    @Override
    public boolean hasSecurityExtensions() {
        return false;
    }

    @Override
    public boolean hasVirtualization() {
        return false;
    }
    
    @Override
    public void setVirtualizationEnabled(boolean enable) throws DTSLException {
    	throw new UnsupportedOperationException(String.format(NOT_IMPLEMENTED, "ModelInstTraceSource.setVirtualizationEnabled"));
    }

    @Override
    public boolean virtualizationEnabled() {
        return false;
    }
    
    @Override
    public boolean hasTimestamping() {
        return false;
    }

    /**
     * These are constant values; hasTimestamping is always false for this source.
     */
    @Override
    public TimestampEncoding getTimestampEncoding() {
        return TimestampEncoding.GRAY;
    }

    @Override
    public TimestampSize getTimestampSize() {
        return TimestampSize.BITS_48;
    }

    @Override
    public void setTimestampingEnabled(boolean enable) throws DTSLException {
    	throw new UnsupportedOperationException(String.format(NOT_IMPLEMENTED, "ModelInstTraceSource.setTimestampingEnabled"));
    }

    @Override
    public boolean timestampingEnabled() {
        return false;
    }
    
    /**
     * All four kinds share nextId, so an ID is unique across triggers, points and ranges. An ID
     * from one kind is rejected by another kind's getter. IDs are never reused after a clear.
     */
    @Override
    public int addTriggerAddress(long address) throws DTSLException {
        // The limit of 16 matches the 16 trigger slots written in setupTriggerRegs.
        if (triggers.size() == 16)
            throw new DTSLException(Messages.ALL_TRACE_TRIGGERS_ARE_IN_USE.format(16));
        
        triggers.put(nextId, address);
        return nextId++;
    }

    @Override
    public long getTriggerAddress(int id) throws DTSLException {
        if (!triggers.containsKey(id))
            throw new DTSLException(Messages.NO_TRACE_TRIGGER_EXISTS_FOR_ID.format(id));
        return triggers.get(id);
    }

    /**
     * Clearing an unknown ID is silently ignored. The change reaches the device only on the next
     * traceStart.
     */
    @Override
    public void clearTrigger(int id) throws DTSLException {
        triggers.remove(id);
    }

    @Override
    public void clearAllTriggers() throws DTSLException {
        triggers.clear();
    }

    /**
     * This returns the live key view, not a copy. Later adds and clears show through it, and
     * removing from it removes the trigger.
     */
    @Override
    public Collection<Integer> getTriggerIDs() {
        return triggers.keySet();
    }

    @Override
    public int addTraceStartPoint(long address) throws DTSLException {
        // The limit of 16 matches the 16 start slots; going past it would overrun into the stop
        // registers.
        if (starts.size() == 16)
            throw new DTSLException(Messages.ALL_TRACE_START_POINTS_ARE_IN_USE.format(16));
        
        starts.put(nextId, address);
        return nextId++;
    }

    @Override
    public long getTraceStartPoint(int id) throws DTSLException {
        if (!starts.containsKey(id))
            throw new DTSLException(Messages.NO_TRACE_START_POINT_EXISTS_FOR_ID.format(id));
        return starts.get(id);
    }

    @Override
    public void clearTraceStartPoint(int id) throws DTSLException {
        starts.remove(id);
    }

    @Override
    public void clearAllTraceStartPoints() throws DTSLException {
        starts.clear();
    }

    @Override
    public Collection<Integer> getTraceStartPointIDs() {
        return starts.keySet();
    }

    @Override
    public int addTraceStopPoint(long address) throws DTSLException {
        // The limit of 16 matches the 16 stop slots, which end at 0x60 just below the range
        // enables.
        if (stops.size() == 16)
            throw new DTSLException(Messages.ALL_TRACE_STOP_POINTS_ARE_IN_USE.format(16));
        
        stops.put(nextId, address);
        return nextId++;
    }

    @Override
    public long getTraceStopPoint(int id) throws DTSLException {
        if (!stops.containsKey(id))
            throw new DTSLException(Messages.NO_TRACE_STOP_POINT_EXISTS_FOR_ID.format(id));
        return stops.get(id);
    }

    @Override
    public void clearTraceStopPoint(int id) throws DTSLException {
        stops.remove(id);
    }

    @Override
    public void clearAllTraceStopPoints() throws DTSLException {
        stops.clear();
    }

    @Override
    public Collection<Integer> getTraceStopPointIDs() {
        return stops.keySet();
    }

    /**
     * The single-address trigger API is unsupported; triggers are handled only through the
     * ID-based methods above.
     */
    @Override
    public long getTriggerAddress() throws DTSLException {
    	throw new UnsupportedOperationException(String.format(NOT_IMPLEMENTED, "ModelInstTraceSource.getTriggerAddress"));
    }

    @Override
    public void setTriggerAddress(long address) throws DTSLException {
    	throw new UnsupportedOperationException(String.format(NOT_IMPLEMENTED, "ModelInstTraceSource.setTriggerAddress"));
    }
    
    @Override
    public void clearTriggerAddress() throws DTSLException {
    	throw new UnsupportedOperationException(String.format(NOT_IMPLEMENTED, "ModelInstTraceSource.clearTriggerAddress"));
    }
    
    /**
     * The order of start and end is not checked; both are stored and written as given.
     */
    @Override
    public int addTraceRange(long start, long end) throws DTSLException {
        if (ranges.size() == 16)
            throw new DTSLException(Messages.ALL_TRACE_RANGES_ARE_IN_USE.format(16));
        
        ranges.put(nextId, new Tuple<Long, Long>(start, end));
        return nextId++;
    }

    @Override
    public long getTraceRangeStart(int id) throws DTSLException {
        if (!ranges.containsKey(id))
            throw new DTSLException(Messages.NO_TRACE_RANGE_EXISTS_FOR_ID.format(id));
        return ranges.get(id).ta;
    }

    @Override
    public long getTraceRangeEnd(int id) throws DTSLException {
        if (!ranges.containsKey(id))
            throw new DTSLException(Messages.NO_TRACE_RANGE_EXISTS_FOR_ID.format(id));
        return ranges.get(id).tb;
    }

    @Override
    public void clearTraceRange(int id) throws DTSLException {
        ranges.remove(id);
    }

    @Override
	public void clearAllTraceRanges() throws DTSLException {
        ranges.clear();
    }
    
    /**
     * This is the same operation as clearAllTraceRanges.
     */
    @Override
    public void clearTraceRanges() throws DTSLException {
        clearAllTraceRanges();
    }

    @Override
    public Collection<Integer> getTraceRangeIDs() {
        return ranges.keySet();
    }

	/**
	 * These are true because all four features are backed by the host maps and written at
	 * traceStart.
	 */
	@Override
	public boolean hasTriggers() {
		return true;
	}
	
	@Override
	public boolean hasTraceStartPoints() {
		return true;
	}
	
	@Override
	public boolean hasTraceStopPoints() {
		return true;
	}
	
	@Override
	public boolean hasTraceRanges() {
		return true;
	}

	@Override
	public void setTimestampMapper(ITimestampMapper mapper) {
		// Not implemented
	    	throw new UnsupportedOperationException(String.format(NOT_IMPLEMENTED, "ModelInstTraceSource.setTimestampMapper"));
	}

	/**
	 * A new mapper is returned on every call, so callers cannot keep state in it across calls.
	 */
	@Override
	public ITimestampMapper getTimestampMapper() {
		// Do not allow any timestamp mapping for this device
		return new NullTimestampMapper();
	}
}
