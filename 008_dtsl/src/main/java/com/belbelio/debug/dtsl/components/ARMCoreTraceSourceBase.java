/*
 * Models an ETM/PTM-style core trace unit: requested triggers, start/stop points, address ranges,
 * counters and control flags are kept as Java state and turned into a map from register ID to
 * value, which is then written to the device. postConnect enters programming mode, probes
 * features, reads ETMCCR to size the comparator and counter pools, and writes baseline values.
 * traceStart writes only the registers whose computed value differs from the last write, then
 * leaves programming mode; traceStop re-enters it. In snapshot mode no register is written and
 * state is derived from the stored ETMCR. The DTSL ownership flag decides whether reports use the
 * computed configuration or a hardware readback.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.configurations.options.BooleanOption;
import com.belbelio.debug.dtsl.configurations.options.IOption;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.NullTimestampMapper;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITimestampMapper;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.python.core.PyObject;

/**
 * Base support for ARM core trace sources such as ETM and PTM.
 */
@SuppressWarnings("serial")
public abstract class ARMCoreTraceSourceBase extends ConnectableTraceSource implements IARMCoreTraceSource {
    
    /**
     * Upper bound on ETMSR reads while waiting for the programming bit to change in
     * enterProgrammingMode and leaveProgrammingMode; when it runs out, they throw.
     */
    static final int PROGRAMMING_BIT_TRIES = 100;    
    
    /**
     * ID register image tested by has32bitThumb (bit 18) and hasSecurityExtensions (bit 19), and
     * reported for decode; it stays 0 unless readReadOnlyRegs is overridden to fill it.
     */
    protected int m_IDReg;
    /**
     * Cached ETMCCR value, read in postConnect; it sizes the comparator and counter pools and
     * gates start/stop support through bit 26. It is 0 before connect, so hasTraceStartPoints is
     * false until then.
     */
    protected int m_ConfigurationCode = 0;
    
    protected IARMCoreTraceSource.ContextIDSize m_ContextIDSize = IARMCoreTraceSource.ContextIDSize.NONE;
    
    /**
     * Assumed true until detectFeatures probes the hardware, so setCycleAccurate accepts enabling
     * before connect and detectFeatures rejects it later if the probe fails.
     */
    protected boolean m_CycleAccurateSupported = true;
    protected boolean m_CycleAccurateEnabled = false;
    
    private ITimestampMapper m_mapper = new NullTimestampMapper();

    protected boolean  m_TriggerGeneratesDBGRQ;
    
    private boolean  m_DTSLOwnsTraceSource = true;
    
    /**
     * One comparator pool shared by the trigger, start, stop and range stores below, so all four
     * compete for the same comparator indices.
     */
    private ETMComparatorAllocator m_comparatorIDs = new ETMComparatorAllocator();
    
    private TraceAddressStore m_Triggers = new TraceAddressStore(m_comparatorIDs);
    private TraceAddressStore m_Starts = new TraceAddressStore(m_comparatorIDs);
    private TraceAddressStore m_Stops = new TraceAddressStore(m_comparatorIDs);
    private RangeAddressesStore m_Ranges = new RangeAddressesStore(m_comparatorIDs);
    
    private Map<Integer, CounterConfig> m_counterConfigs = new HashMap<Integer, CounterConfig>();
    /**
     * Starts with 4 slots; postConnect resets the maximum from the counter field of ETMCCR.
     */
    private ETMResourceAllocator m_counters = new ETMResourceAllocator(4, "COUNTERS");
    
    /**
     * ID of the trigger managed through setTriggerAddress/getTriggerAddress, or -1 when that
     * default trigger is not set.
     */
    private int m_DefaultTriggerID = -1;
    
    /**
     * Counter ID that drives timestamp events, or -1 when no counter is allocated; the period is
     * its reload value, 0x4000 = 16384.
     */
    private int m_timestampEventCounter = -1;
    private int m_timestampPeriod = 0x00004000; // Default 16k
    
    /**
     * Register image from the last configureForTrace, used to skip writes whose value has not
     * changed; postConnect empties it so the next trace start rewrites every register.
     */
    private Map<Integer, Integer> m_lastConfig = Collections.emptyMap();
    
    /**
     * Mapping between standard register names and the register IDs. This is used to read and report registers
     * according to their standard name.
     */
    final static Map<String, Integer> COMMON_REGS = new HashMap<String, Integer>()
    {{
        // Anonymous HashMap subclass, so iteration order (and thus the order of snapshot
        // registers) follows hashing, not the order of these puts.
        put("ETMCR", 0x000);
        put("ETMCCR", 0x001);
        put("ETMTRIGGER", 0x002);
        put("ETMSR", 0x004);
        put("ETMSCR", 0x005);
        put("ETMTSSCR", 0x006);
        put("ETMTECR1", 0x009);
        put("ETMTEEVR", 0x008);
        put("ETMFFLR", 0x00b);
        put("ETMCCER", 0x07a);
        put("ETMACVR1", 0x010);
        put("ETMACVR2", 0x011);
        put("ETMACVR3", 0x012);
        put("ETMACVR4", 0x013);
        put("ETMACVR5", 0x014);
        put("ETMACVR6", 0x015);
        put("ETMACVR7", 0x016);
        put("ETMACVR8", 0x017);
        put("ETMACVR9", 0x018);
        put("ETMACVR10", 0x019);
        put("ETMACVR11", 0x01a);
        put("ETMACVR12", 0x01b);
        put("ETMACVR13", 0x01c);
        put("ETMACVR14", 0x01d);
        put("ETMACVR15", 0x01e);
        put("ETMACVR16", 0x01f);
        put("ETMACTR1", 0x020);
        put("ETMACTR2", 0x021);
        put("ETMACTR3", 0x022);
        put("ETMACTR4", 0x023);
        put("ETMACTR5", 0x024);
        put("ETMACTR6", 0x025);
        put("ETMACTR7", 0x026);
        put("ETMACTR8", 0x027);
        put("ETMACTR9", 0x028);
        put("ETMACTR10", 0x029);
        put("ETMACTR11", 0x02a);
        put("ETMACTR12", 0x02b);
        put("ETMACTR13", 0x02c);
        put("ETMACTR14", 0x02d);
        put("ETMACTR15", 0x02e);
        put("ETMACTR16", 0x02f);
        put("ETMCNTRLDVR1", 0x050);
        put("ETMCNTRLDVR2", 0x051);
        put("ETMCNTRLDVR3", 0x052);
        put("ETMCNTRLDVR4", 0x053);
        put("ETMCNTENR1", 0x054);
        put("ETMCNTENR2", 0x055);
        put("ETMCNTENR3", 0x056);
        put("ETMCNTENR4", 0x057);
        put("ETMCNTRLDEVR1", 0x058);
        put("ETMCNTRLDEVR2", 0x059);
        put("ETMCNTRLDEVR3", 0x05a);
        put("ETMCNTRLDEVR4", 0x05b);
        put("ETMCNTVR1", 0x05c);
        put("ETMCNTVR2", 0x05d);
        put("ETMCNTVR3", 0x05e);
        put("ETMCNTVR4", 0x05f);
        put("ETMSQ12EVR", 0x060);
        put("ETMSQ13EVR", 0x065);
        put("ETMSQ21EVR", 0x061);
        put("ETMSQ23EVR", 0x062);
        put("ETMSQ31EVR", 0x063);
        put("ETMSQ32EVR", 0x064);
        put("ETMSQR", 0x067);
        put("ETMEXTOUTEVR1", 0x068);
        put("ETMEXTOUTEVR2", 0x069);
        put("ETMEXTOUTEVR3", 0x06a);
        put("ETMEXTOUTEVR4", 0x06b);
        put("ETMCIDCVR1", 0x06c);
        put("ETMCIDCVR2", 0x06d);
        put("ETMCIDCVR3", 0x06e);
        put("ETMCIDCMR", 0x06f);
        put("ETMSYNCFR", 0x078);
        put("ETMIDR", 0x079);
        put("ETMEXTINSELR", 0x07b);
        put("ETMEIBCR", 0x07d);
        put("ETMTRACEIDR", 0x080);
    }};

    
    /**
     * Stream IDs must lie in 1..111; for example 0 or 112 throws before the object can be used.
     * The register access wrapper is replaced so that a power-down recovery reruns the whole
     * postConnect sequence, which re-enters programming mode and rewrites baseline registers.
     */
    public ARMCoreTraceSourceBase(IConfiguration configuration, int deviceNo, int streamID, String name, ITraceSource.TraceSourceEncodingType encodingType, String encodingDisplayName) throws DTSLException {
        super(configuration, deviceNo, streamID, name, encodingType, encodingDisplayName);
        
        setRegisterAccessWrapper(new SysControlRegisterWrapper(getRegisterAccessWrapper(), new SysControlRegisterWrapper.PowerDownRecovery() {
            @Override
            public void tryToRecoverFromPowerDown() throws DTSLException {
                postConnect();
            }
        }));
        
        // These assignments repeat the field initialisers, so the constructor still sets the
        // documented start state if an initialiser is changed.
        m_IDReg   = 0;
        m_ConfigurationCode = 0;
        m_ContextIDSize = IARMCoreTraceSource.ContextIDSize.NONE;
        m_DTSLOwnsTraceSource = true;
        
        m_TriggerGeneratesDBGRQ = false;
        m_CycleAccurateSupported = true;
        m_CycleAccurateEnabled = false;
        
        if (streamID <= 0 || streamID >= 112) {
            throw new DTSLException(Messages.INVALID_TRACE_STREAM_ID.format(streamID));
        }
    }
    
    public ARMCoreTraceSourceBase(IConfiguration configuration, int deviceNo, String name, ITraceSource.TraceSourceEncodingType encodingType, String encodingDisplayName) throws DTSLException {
        // Delegates with stream ID 1, the lowest value the main constructor accepts.
        this(configuration, deviceNo, 1, name, encodingType, encodingDisplayName);
    }
    
    /*
     * Programming model forwards
     */
    
    public boolean relinquishControl() {
        // Returns the previous ownership state so a caller can restore it. While control is
        // relinquished, traceStart skips user configuration (but still leaves programming mode),
        // getNumberOfRangeComparators reports 0 and current-configuration reports fall back to
        // hardware readback.
        boolean state = m_DTSLOwnsTraceSource;
        m_DTSLOwnsTraceSource = false;
        return state;
    }
    
    public void resumeControl() {
        m_DTSLOwnsTraceSource = true;
    }
    
    /*
     * Connection
     */
    
    @Override
    public void postConnect() throws DTSLException {
        // Order matters here: detectFeatures needs programming mode, and ETMCCR must be cached
        // before setupRegisterValues, because hasTraceStartPoints reads it to decide whether
        // ETMTSSCR is written.
        if (!getSnapshotMode()) {
            enterProgrammingMode();
            readReadOnlyRegs();
            detectFeatures();
            m_ConfigurationCode = readRegister(ETMPTMCommonRegisters.ETMCCR);
            // Low nibble of ETMCCR counts comparator pairs; for example ETMCCR 0x00004003 gives 3
            // pairs, so 6 comparators, and (0x4000 & 0xE000) >>> 13 gives 2 counters.
            m_comparatorIDs.setMaximumResources(2 * (extractField(m_ConfigurationCode,0x0000000F,0)));
            m_counters.setMaximumResources(extractField(m_ConfigurationCode,0x0000E000,13));
            
            // Forget the last written configuration so that everything is written again
            m_lastConfig.clear();
            // Baseline values only; the user configuration is written later by traceStart, and
            // because m_lastConfig is now empty that write covers every register in the image.
            Device.RegisterWriteSequence etmConfig = new Device.RegisterWriteSequence();
            setupRegisterValues(etmConfig);
            writeRegisterSequence(etmConfig);
        } else {
        	// Snapshot path: no programming mode and no writes, only the stored ETMCR is used to
        	// restore the cycle-accurate and context ID flags.
        	readReadOnlyRegs();
        	
        	// Set initial state from values in snapshot
            int curETMCR = readRegister(ETMPTMCommonRegisters.ETMCR);
            configureFromRegisterValues(curETMCR);
        }
    }

    /**
     * Empty hook for subclasses to read identification registers; with this body, m_IDReg keeps
     * its 0 from the constructor.
     */
    void readReadOnlyRegs() throws DTSLException {
    }
    
    /*
     * Configure state from trace register block
     */
    protected void configureFromRegisterValues(int etmcrVal) throws DTSLException {
    	// Bit 12 of ETMCR is the same bit getControlRegBitValues sets for cycle-accurate, and bits
    	// 15:14 are the same encoding mapContextIDSize produces, so this is its inverse. Example:
    	// 0x00009000 gives cycle-accurate on and BITS_15_0.
    	m_CycleAccurateEnabled = (etmcrVal & 0x00001000) != 0;
    	
    	switch (etmcrVal & 0x0000c000) {
    	case 0x00000000: m_ContextIDSize =IARMCoreTraceSource.ContextIDSize.NONE; break;
    	case 0x00004000: m_ContextIDSize = IARMCoreTraceSource.ContextIDSize.BITS_7_0; break;
    	case 0x00008000: m_ContextIDSize = IARMCoreTraceSource.ContextIDSize.BITS_15_0; break;
    	case 0x0000c000: m_ContextIDSize = IARMCoreTraceSource.ContextIDSize.BITS_31_0; break;
    	}
    }    
   
    
    /*
     * Feature detection, can only be run in programming mode
     */
    
    public void detectFeatures() throws DTSLException {
        // Probes cycle-accurate support by writing the bit, reading it back and restoring the
        // original ETMCR; hardware that lacks the feature reads the bit back as 0.
        int origCR = readRegister(ETMPTMCommonRegisters.ETMCR);
        
        /* Deduce presence of cycle accurate */
        int detectCR = origCR | ETMPTMCommonRegisters.ETMCR_CYCLE_ACCURATE;
        writeRegister(ETMPTMCommonRegisters.ETMCR, detectCR);
        detectCR = readRegister(ETMPTMCommonRegisters.ETMCR);
        writeRegister(ETMPTMCommonRegisters.ETMCR, origCR);

        m_CycleAccurateSupported = (detectCR & ETMPTMCommonRegisters.ETMCR_CYCLE_ACCURATE)  != 0;
        
        // Catches a cycle-accurate request made before connect, when m_CycleAccurateSupported was
        // still its default true.
        if ((m_CycleAccurateEnabled) && (!hasCycleAccurate())) {
            throw new DTSLException(Messages.CYCLE_ACCURATE_NOT_SUPPORTED.format(getName()));
        }
    }
    
    protected void setupRegisterValues(Device.RegisterWriteSequence etmConfig) throws DTSLException {
        // Baseline reset for connect: the trigger and sequencer/external-output events are set to
        // never, counters are zeroed, and trace enable is set to always.
        etmConfig.add(ETMPTMCommonRegisters.ETMTRIGGER, ETMPTMCommonRegisters.EVENT_NEVER);
        if (hasTraceStartPoints() || hasTraceStopPoints()) {
            // Written only when ETMCCR shows a start/stop block, the same condition
            // setCommonRegisters uses.
            etmConfig.add(ETMPTMCommonRegisters.ETMTSSCR, 0x00000000);                    //TSSCR Disable all
        }
        etmConfig.add(ETMPTMCommonRegisters.ETMTEEVR, ETMPTMCommonRegisters.EVENT_ALWAYS);

        for (int i = 0; i < ETMPTMCommonRegisters.ETMCNTVR_COUNT; i++) {       // CNTVRi
            etmConfig.add(ETMPTMCommonRegisters.ETMCNTVR_BASE + i, 0x00000000);
        }
        
        for (int i = 0; i < ETMPTMCommonRegisters.ETMSQabEVR_COUNT; i++) {       // Sequencer event registers
            etmConfig.add(ETMPTMCommonRegisters.ETMSQabEVR_BASE + i, ETMPTMCommonRegisters.EVENT_NEVER);
        }
        
        etmConfig.add(ETMPTMCommonRegisters.ETMSQR, 0x00000000);
        
        for (int i = 0; i < ETMPTMCommonRegisters.ETMEXTOUTEVR_COUNT; i++) {   // EXTOUTEVRi
            etmConfig.add(ETMPTMCommonRegisters.ETMEXTOUTEVR_BASE + i, ETMPTMCommonRegisters.EVENT_NEVER);
        }
        for (int i = 0; i < ETMPTMCommonRegisters.ETMCIDCVR_COUNT; i++) {   // CIDCVRi
            etmConfig.add(ETMPTMCommonRegisters.ETMCIDCVR_BASE + i, 0x00000000);
        }
        etmConfig.add(ETMPTMCommonRegisters.ETMCIDCMR, 0xFFFFFFFF);

        // Skipped in this class, where hasTimestamping is false; subclasses that report
        // timestamping get ETMTSEVR reset here.
        if (hasTimestamping()) {
            etmConfig.add(ETMPTMCommonRegisters.ETMTSEVR, ETMPTMCommonRegisters.EVENT_NEVER);
        }
    }    
   
    /**
     * Computes the changed registers and writes them as one sequence; called only from traceStart,
     * while the unit is still in programming mode.
     */
    private void doUserConfiguration() throws DTSLException {
        Device.RegisterWriteSequence writeRegs = new Device.RegisterWriteSequence();
        configureForTrace(writeRegs);
        writeRegisterSequence(writeRegs);
    }
    
    protected void configureForTrace(Device.RegisterWriteSequence writeRegs) throws DTSLException {
        // Only entries whose value is new or differs from m_lastConfig are queued. For example, if
        // ETMTRIGGER was EVENT_NEVER last time and still is, it is not written again.
        Map<Integer, Integer> etmConfig = buildRegisterImage();
        
        for (Map.Entry<Integer, Integer> regVal : etmConfig.entrySet()) {
            Integer  lastVal = m_lastConfig.get(regVal.getKey());
            Integer newVal   = regVal.getValue();
            
            if (lastVal == null || !lastVal.equals(newVal)) {
                writeRegs.add(regVal.getKey(),newVal);
            }
        }
        // The whole image is kept, not just the written entries, so the next diff compares against
        // the full intended state.
        m_lastConfig = etmConfig;
    }        
        
    protected Map<Integer, Integer> buildRegisterImage() throws DTSLException {
    	// The order of calls matters: the wipe runs first so that later puts for comparators in
    	// use overwrite its zeros in the map, and the masks from the point setters feed
    	// setCommonRegisters.
    	final Map<Integer, Integer> etmConfig = new HashMap<Integer, Integer>();

    	wipeComparatorRegisters(etmConfig);

    	// Set trigger address(es), and get equivalent Event Value
    	setTriggerAddresses(etmConfig);

    	int startMask = setStartPoints(etmConfig);
   	 	int stopMask = setStopPoints(etmConfig);
   	 	int rangeMask = setRanges(etmConfig);
    	
    	setCounters(etmConfig);
    	
    	// The trace enable event is always on; ETMTECR1 set below decides what is actually traced.
    	etmConfig.put(ETMPTMCommonRegisters.ETMTEEVR, ETMPTMCommonRegisters.EVENT_ALWAYS); // All trace iff TECR1 allows

    	// Further configuration dependent on trace ranges/start/stop
    	setCommonRegisters(etmConfig, startMask, stopMask, rangeMask);
    	
    	setTimestampEvents(etmConfig);

    	return etmConfig;

    }

    /*
     * Common registers
     */

    private void wipeComparatorRegisters(final Map<Integer, Integer> etmConfig) {
        /* Wipe all address comparator values */
        int[] usedComparators = m_comparatorIDs.getUsedSet();

        // Every comparator in the used and unused sets gets a zero entry, so a comparator whose
        // point was cleared since the last image differs from its old value and is zeroed by the
        // diff in configureForTrace.
        for (int idx = 0; idx < usedComparators.length; ++idx) {
            etmConfig.put(ETMPTMCommonRegisters.ETMACVR_BASE + usedComparators[idx], 0x00000000);
            etmConfig.put(ETMPTMCommonRegisters.ETMACTR_BASE + usedComparators[idx], 0x00000000);
        }

        int[] unusedComparators = m_comparatorIDs.getUnusedSet();

        for (int idx = 0; idx < unusedComparators.length; ++idx) {
            etmConfig.put(ETMPTMCommonRegisters.ETMACVR_BASE + unusedComparators[idx], 0x00000000);
            etmConfig.put(ETMPTMCommonRegisters.ETMACTR_BASE + unusedComparators[idx], 0x00000000);
        }
    }

    private void setCommonRegisters(Map<Integer, Integer> etmConfig, int startMask, int stopMask, int rangeMask) {
		// Builds ETMTECR1: range bits in the low half, bit 24 for "always trace" when no ranges
		// exist, bit 25 for start/stop control. With no ranges and one start point the value is
		// 0x03000000.
		int tecr1 = 0;

		if (rangeMask == 0) {
			// No ranges defined: exclude nothing, so always trace
			tecr1 |= 0x01000000;
		} else {
			// Trace ranges setup. Select only defined trace ranges (i.e. don't 
			// turn on ones which aren't defined)
			tecr1 |= (rangeMask);
		}
		// Enable trace start/stop if a trace start or trace stop address is defined
		if (startMask != 0 || stopMask != 0) { 
			tecr1 |= (1 << 25);
		}
		etmConfig.put(ETMPTMCommonRegisters.ETMTECR1, tecr1);

		etmConfig.put(ETMPTMCommonRegisters.ETMTECR2, 0x00000000);

                
        // Start/Stop logic (if supported)
        if (hasTraceStartPoints() || hasTraceStopPoints()) {
            // Starts occupy the low 16 bits and stops the high 16. For example startMask 0x1 and
            // stopMask 0x2 give 0x00020001.
            int tsscr = startMask | (stopMask << 16);
            etmConfig.put(ETMPTMCommonRegisters.ETMTSSCR, tsscr);
        }
    }

    private int setStopPoints(Map<Integer, Integer> etmConfig) throws DTSLException {
        // Each stop point sets bit "offset" in the mask and programs that comparator; for example
        // offsets 2 and 5 give 0x24.
        int stopMask = 0;
        for (int id : m_Stops.getIdsToSet()) {
            int offset = m_Stops.getOffset(id);
            stopMask |= 1 << offset;
            setAddressComparator(etmConfig, m_Stops.getAddress(id), offset);
        }
        return stopMask;
    }

    private int setStartPoints(Map<Integer, Integer> etmConfig) throws DTSLException {
        // Same as setStopPoints, but the mask is for start points.
        int startMask = 0;
        for (int id : m_Starts.getIdsToSet()) {
            int offset = m_Starts.getOffset(id);
            startMask |= 1 << offset;
            setAddressComparator(etmConfig, m_Starts.getAddress(id), m_Starts.getOffset(id));
        }
        return startMask;
    }

    private int setRanges(Map<Integer, Integer> etmConfig) throws DTSLException {
        int rangeMask = 0;
        // Each range uses a comparator pair; the mask bit indexes the pair, not the comparator.
        // For example offsets 2 and 3 give index 1, so rangeMask 0x2.
        for (int id : m_Ranges.getIdsToSet()) {
            int offsetStart = m_Ranges.getOffsetStart(id);
            int offsetEnd   = m_Ranges.getOffsetEnd(id);

            int offsetIndex = offsetStart / 2; //Required for the tecr1 mask. Start offsets are even numbered.

            rangeMask |= (1 << offsetIndex);
            setAddressComparator(etmConfig, m_Ranges.getAddressStart(id), offsetStart);
            setAddressComparator(etmConfig, m_Ranges.getAddressEnd(id),   offsetEnd);
        }
        return rangeMask;
    }

    protected void setCounters(Map<Integer, Integer> etmConfig) throws DTSLException {
        // Only counters with a stored configuration are written from it; a used ID without a
        // CounterConfig entry gets no registers here.
        for (int counterId : m_counters.getUsedSet()) {
            CounterConfig ctr = m_counterConfigs.get(counterId);
            if (ctr != null) {
                // On hardware with a reduced-function counter 0, only its reload value is written;
                // its enable and reload-event registers are left out of the image.
                if ( (counterId != 0) || (!hasReducedFunctionCounter()) ){
                    etmConfig.put(ETMPTMCommonRegisters.ETMCNTENR_BASE + counterId, 0x00020000 | ctr.enableEvent);
                    etmConfig.put(ETMPTMCommonRegisters.ETMCNTRLDEVR_BASE + counterId, ctr.reloadEvent);
                }
                etmConfig.put(ETMPTMCommonRegisters.ETMCNTRLDVR_BASE + counterId, ctr.reloadValue);
            }
        }
        // Free counters get enable and reload events set to never and a zero reload value, so a
        // counter released since the last image is rewritten by the diff.
        int  unusedSetInt [] = m_counters.getUnusedSet();
        for (int counterId : unusedSetInt) {
            if ( (counterId != 0) || (!hasReducedFunctionCounter()) ) {
                etmConfig.put(ETMPTMCommonRegisters.ETMCNTENR_BASE + counterId, 0x00020000 | ETMPTMCommonRegisters.EVENT_NEVER);
                etmConfig.put(ETMPTMCommonRegisters.ETMCNTRLDEVR_BASE + counterId, ETMPTMCommonRegisters.EVENT_NEVER);
            }
            etmConfig.put(ETMPTMCommonRegisters.ETMCNTRLDVR_BASE + counterId, 0x00000000);
        }
    }

    protected void setTimestampEvents(Map<Integer, Integer> etmConfig) throws DTSLException {
        if (hasTimestamping()) {
            if (timestampingEnabled() && m_timestampEventCounter != -1) {
                // This is the same event form addCounter uses as the counter's reload event, so
                // timestamps are requested each time the counter reloads, every m_timestampPeriod
                // cycles.
                int counterEvent = ETMPTMCommonRegisters.eventValue(4, m_timestampEventCounter, 0, 0, 0);
            	etmConfig.put(ETMPTMCommonRegisters.ETMTSEVR, counterEvent);
            } else {
            	etmConfig.put(ETMPTMCommonRegisters.ETMTSEVR, ETMPTMCommonRegisters.EVENT_NEVER);
            }
        }
    }
    
    /**
     * The bitmask for the control register bits that are replaced by the values from
     * {@link #getControlRegBitValues()} when building a control register value.
     * Subclasses may override this.
     */
    protected int getControlRegValueMask() {
    	// Bits 0, 9, 10 and 12; the base getControlRegBitValues supplies only bits 9 and 12, so
    	// bits 0 and 10 come out cleared unless a subclass sets them.
    	return 0x00001601;
    }
    
    protected int getControlRegBitValues() {
    	int cregVal = 0;
        cregVal |= m_TriggerGeneratesDBGRQ ? 0x00000200 : 0x00000000;
        cregVal |= m_CycleAccurateEnabled ? 0x00001000 : 0x00000000;
        return cregVal;
    }
    
    /**
     * @return The current state of the control register but with the (rare cases) where non-standard stuff is written into,
     * or other bits should not be modified are picked up.  Can be overridden.
     */
    public int getControlRegValue() {
    	// The hardware ETMCR is read so that bits outside the mask are kept; if the read fails, 0
    	// is used instead. Example: read 0x00001C01 with DBGRQ on and cycle-accurate off gives
    	// 0x00000800 after masking, then 0x00000A00.
    	int cregVal = 0;
        try {
            cregVal = readRegister(ETMPTMCommonRegisters.ETMCR);
        }
        catch (DTSLException e) {
        	cregVal = 0;
        }
    	cregVal &= ~getControlRegValueMask();
    	cregVal |= getControlRegBitValues();
    	return cregVal;
    }

    private void setTriggerAddresses(Map<Integer, Integer> etmConfig) throws DTSLException {
    	// With no trigger IDs, or a count other than 1 or 2, the trigger stays EVENT_NEVER;
    	// addTriggerAddress limits how many comparators triggers may take.
    	int etmTriggerVal = ETMPTMCommonRegisters.EVENT_NEVER;
    	Set<Integer> triggerComparatorIDs = m_Triggers.getIdsToSet();
        switch (triggerComparatorIDs.size()) {
            case 1: {
                Iterator<Integer> iid = triggerComparatorIDs.iterator();
                int id = iid.next();
                setAddressComparator(etmConfig, m_Triggers.getAddress(id), m_Triggers.getOffset(id));
                etmTriggerVal = ETMPTMCommonRegisters.eventValue(0, m_Triggers.getOffset(id), 0, 0, 0);
                break;
            } case 2: {
                Iterator<Integer> iid = triggerComparatorIDs.iterator();
                int id1 = iid.next();
                int id2 = iid.next();
                
                setAddressComparator(etmConfig, m_Triggers.getAddress(id1), m_Triggers.getOffset(id1));
                setAddressComparator(etmConfig, m_Triggers.getAddress(id2), m_Triggers.getOffset(id2));
                // Two triggers are combined into one event from both comparator offsets and the
                // 0x5 function argument, so both comparators are programmed before the event
                // refers to them.
                etmTriggerVal = ETMPTMCommonRegisters.eventValue(0, m_Triggers.getOffset(id1), 0, m_Triggers.getOffset(id2), 0x5);
                break;
            }
        }
        etmConfig.put(ETMPTMCommonRegisters.ETMTRIGGER, etmTriggerVal);
    }

    private void setAddressComparator(Map<Integer, Integer> etmConfig, long address, int comparatorIndex) {
        // The int cast keeps only the low 32 bits of the address; the control register is given
        // the fixed value 1 for every comparator set through this path.
        etmConfig.put(ETMPTMCommonRegisters.ETMACVR_BASE + comparatorIndex, (int)(address & 0xffffffff));
        etmConfig.put(ETMPTMCommonRegisters.ETMACTR_BASE + comparatorIndex, 0x00000001);
    }

    
    /*
     * Trace source feature identification
     */
    public boolean has32bitThumb() {
        if ((m_IDReg & 0x00040000) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasSecurityExtensions() {
        if ((m_IDReg & 0x00080000) != 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean hasVirtualization() {
        return false;
    }
    
    /**
     * Disabling is accepted as a no-op; only enabling fails, since this class reports no
     * virtualization support.
     */
    public void setVirtualizationEnabled(boolean enable) throws DTSLException {
        if (enable) {
            throw new DTSLException(Messages.VIRTUALIZATION_EXTENSIONS_NOT_SUPPORTED.format(getName())); 
        }
    }
    
    public boolean virtualizationEnabled() {
        return false;
    }
    
    public boolean hasTimestamping() {
        return false;
    }
    
    public TimestampEncoding getTimestampEncoding() {
    	return IARMCoreTraceSource.TimestampEncoding.GRAY;
    }
    
    public TimestampSize getTimestampSize() {
    	return IARMCoreTraceSource.TimestampSize.BITS_48;
    }
    
    public void setTimestampMapper(ITimestampMapper mapper) {
    	m_mapper = mapper;
    }
    
    public ITimestampMapper getTimestampMapper() {
    	return m_mapper;
    }

    /**
     * As with virtualization, only enabling throws here; subclasses with timestamp support are
     * expected to override this group of methods.
     */
    public void setTimestampingEnabled(boolean enable) throws DTSLException {
        if (enable) {
            throw new DTSLException(Messages.TIMESTAMPING_NOT_SUPPORTED.format(getName()));
        }
    }
    
    public boolean timestampingEnabled() {
        return false;
    }
    
    public boolean hasContextIDs() {
        // Enabled state is separate and comes from m_ContextIDSize; see contextIDsEnabled.
        return true;    // We must have CIDs, but whether they be dumped to trace or not is a different thing
    }
    
    public boolean contextIDsEnabled() {
        return IARMCoreTraceSource.ContextIDSize.NONE.equals(m_ContextIDSize) == false;
    }
    
    public IARMCoreTraceSource.ContextIDSize getContextIDSize() {
        return m_ContextIDSize;
    }
    
    /**
     * Enabling always chooses the full 32-bit context ID size.
     */
    public void setContextIDs(boolean enable) throws DTSLException{
        if (enable) {
            m_ContextIDSize = IARMCoreTraceSource.ContextIDSize.BITS_31_0;
        } else {
            m_ContextIDSize = IARMCoreTraceSource.ContextIDSize.NONE;
        }
    }
    
    /**
     * Passing enable true with size NONE leaves contextIDsEnabled returning false.
     */
    public void setContextIDs(boolean enable, IARMCoreTraceSource.ContextIDSize size) throws DTSLException{
        if (enable) {
            m_ContextIDSize = size;
        } else {
            m_ContextIDSize = IARMCoreTraceSource.ContextIDSize.NONE;
        }
    }
    
    public boolean hasCycleAccurate() {
        return m_CycleAccurateSupported;
    }
    
    public boolean isCycleAccurate() {
        return m_CycleAccurateEnabled;
    }
    
    public void setCycleAccurate(boolean enable) throws DTSLException {
        // Checks the cached probe result; before connect this is true by default, so the real
        // check can come from detectFeatures.
        if (enable && !m_CycleAccurateSupported) {
            throw new DTSLException(Messages.CYCLE_ACCURATE_NOT_SUPPORTED.format(getName()));
        }
        m_CycleAccurateEnabled = enable;
    }
    
    /**
     * Sets whether a trigger also generates a debug request (DBGRQ) to the core.
     *
     * @param enable  Generate a DBG_RQ to the core on a trigger.
     */
    public void setTriggerGeneratesDBGRQ(boolean enable) {
        m_TriggerGeneratesDBGRQ = enable;
    }
    
    public boolean triggerGeneratesDBGRQ() {
        return m_TriggerGeneratesDBGRQ;
    }      
        
    /*
     * Trigger point configuration
     */
    
    public long getTriggerAddress() throws DTSLException {
        // Refers only to the default trigger slot; triggers added directly with addTriggerAddress
        // are read by ID through getTriggerAddress(int).
        if (m_DefaultTriggerID == -1) {
            throw new DTSLException(Messages.TRIGGER_NOT_SET);
        } else {
            return m_Triggers.getAddress(m_DefaultTriggerID);
        }
    }
    
    public void setTriggerAddress(long address) throws DTSLException {
        // The previous default trigger is cleared before the new one is added, so replacing it
        // does not count against the two-comparator trigger limit.
        if (m_DefaultTriggerID != -1) {
            m_Triggers.clear(m_DefaultTriggerID);
        }            
        m_DefaultTriggerID = addTriggerAddress(address);
    }
    
    public void clearTriggerAddress() throws DTSLException {
        if (m_DefaultTriggerID == -1) {
            throw new DTSLException(Messages.TRIGGER_NOT_SET);
        } else {
            m_Triggers.clear(m_DefaultTriggerID);
            m_DefaultTriggerID = -1;
        }
    }
    
    public boolean hasReducedFunctionCounter() {
        return false;
    }
        
    @Override
    public void traceStart(ITraceCapture traceCapture) throws DTSLException {
        // Configuration is written only while still in programming mode, before leaving it; when
        // DTSL does not own the unit the existing hardware setup is kept and tracing just resumes.
        if (isEnabled() && !getSnapshotMode()) {
            if (m_DTSLOwnsTraceSource) {
                doUserConfiguration();
            }
            leaveProgrammingMode();
        }
    }
    
    @Override
    public void traceStop(ITraceCapture traceCapture) throws DTSLException {
        // Re-entering programming mode stops trace and allows the next traceStart or postConnect
        // to write registers.
        if (!getSnapshotMode()) {
            enterProgrammingMode();
        }
    }
    
    void enterProgrammingMode() throws DTSLException {
        // The programming bit is ORed onto the merged control value, so the other flags in ETMCR
        // are updated in the same write.
        writeRegister(ETMPTMCommonRegisters.ETMCR, (getControlRegValue() | ETMPTMCommonRegisters.ETMCR_PROGRAMMING));
        int i = 0;
        int sr;
        do {
            sr = readRegister(ETMPTMCommonRegisters.ETMSR);
            i += 1;
        } while (((sr&ETMPTMCommonRegisters.ETMSR_PROGRAMMING) == 0) && (i < PROGRAMMING_BIT_TRIES));
        // The status is checked again after the loop because the loop also ends when the retry
        // count runs out.
        if ((sr&ETMPTMCommonRegisters.ETMSR_PROGRAMMING) == 0) {
            throw new DTSLException(Messages.TRACE_SOURCE_STOP_FAIL.format(getName()));
        }
    }

    void leaveProgrammingMode() throws DTSLException {
        // Clearing the programming bit also writes the current cycle-accurate and DBGRQ flags into
        // ETMCR.
        writeRegister(ETMPTMCommonRegisters.ETMCR, getControlRegValue() & (~ETMPTMCommonRegisters.ETMCR_PROGRAMMING));
        int i = 0;
        int sr;
        do {
            sr = readRegister(ETMPTMCommonRegisters.ETMSR);
            i += 1;
        } while (((sr&ETMPTMCommonRegisters.ETMSR_PROGRAMMING) != 0) && (i < PROGRAMMING_BIT_TRIES));
        if ((sr&ETMPTMCommonRegisters.ETMSR_PROGRAMMING) != 0) {
            throw new DTSLException(Messages.TRACE_SOURCE_START_FAIL.format(getName()));
        }
    }

    /*
     * Trace source enhancement configuration
     */
    /**
     *  Number of address comparator pairs available for trace ranges, or 0 when DTSL does not own the trace source
     */
    public int getNumberOfRangeComparators() {
        if (!m_DTSLOwnsTraceSource) {
            return 0;
        }
        // Counts comparator pairs from the shared pool, so triggers and start/stop points reduce
        // what is left for ranges.
        return m_comparatorIDs.getNumberOfPairsAvailable();
    }

    public int addTraceRange(long from, long to) throws DTSLException {
        if (!hasTraceRanges()) throw new DTSLException(Messages.RANGES_NOT_SUPPORTED);
        return m_Ranges.add(from, to);
    }
        
    public void clearTraceRanges() throws DTSLException {
        m_Ranges.clearAll();
    }
    
    public int addTriggerAddress(long address) throws DTSLException{
        if (!hasTriggers()) throw new DTSLException(Messages.TRIGGERS_NOT_SUPPORTED);
        
        // Limits triggers to two comparators, the most setTriggerAddresses can combine into one
        // trigger event.
        if (m_Triggers.comparitorsUsed() >= 2) {
            throw new DTSLException(Messages.TRIGGER_SET_FAILED.format(HexNumberHelper.longToHexString(address)));
        }
        
        return m_Triggers.add(address);
    }

    public void clearTrigger(int id) throws DTSLException {
        m_Triggers.clear(id);
    }
    
    public void clearAllTriggers() throws DTSLException {
        m_Triggers.clearAll();
    }

    public int addTraceStartPoint(long address) throws DTSLException {
        if (!hasTraceStartPoints()) throw new DTSLException(Messages.STARTS_NOT_SUPPORTED);
        return m_Starts.add(address);
    }
    
    public void clearTraceStartPoint(int id) throws DTSLException {
        m_Starts.clear(id);
    }
    
    public void clearAllTraceStartPoints() throws DTSLException {
        m_Starts.clearAll();
    }

    public int addTraceStopPoint(long address) throws DTSLException {
        if (!hasTraceStopPoints()) throw new DTSLException(Messages.STOPS_NOT_SUPPORTED);
        return m_Stops.add(address);
    }
    
    public void clearTraceStopPoint(int id) throws DTSLException {
        m_Stops.clear(id);
    }
    
    public void clearAllTraceStopPoints() throws DTSLException {
        m_Stops.clearAll();
    }
    
    public void clearTraceRange(int id) throws DTSLException {
        m_Ranges.clear(id);
    }
    
    public void clearAllTraceRanges() throws DTSLException {
        m_Ranges.clearAll();
    }

    public long getTriggerAddress(int id) throws DTSLException {
        return m_Triggers.getAddress(id);
    }
    
    public long getTraceStartPoint(int id) throws DTSLException {
        return m_Starts.getAddress(id);
    }
    
    public long getTraceStopPoint(int id) throws DTSLException {
        return m_Stops.getAddress(id);
    }
    
    public long getTraceRangeStart(int id) throws DTSLException {
        return m_Ranges.getAddressStart(id);
    }
    
    public long getTraceRangeEnd(int id) throws DTSLException {
        return m_Ranges.getAddressEnd(id);
    }

    /**
     * Encodes the context ID size into ETMCR bits 15:14; configureFromRegisterValues decodes the
     * same values. The default branch also yields 0, the same as NONE.
     */
    int mapContextIDSize(IARMCoreTraceSource.ContextIDSize size) {
        switch (size) {
            case NONE: return 0x00000000;
            case BITS_7_0: return 0x00004000;
            case BITS_15_0: return 0x00008000;
            case BITS_31_0: return 0x0000C000;
            default: return 0;
        }
    }
    
    public Collection<Integer> getTriggerIDs() {
        return m_Triggers.getIdsToSet();
    }
    
    public Collection<Integer> getTraceRangeIDs() {
        return m_Ranges.getIdsToSet(); 
    }
    
    public Collection<Integer> getTraceStartPointIDs() {
        return m_Starts.getIdsToSet();
    }
    
    public Collection<Integer> getTraceStopPointIDs() {
        return m_Stops.getIdsToSet();
    }
 
    /*
     * Subclasses may override these methods to handle different cases.
     */
    
    public boolean hasTriggers() {
        // The trigger, range and start/stop capabilities are all off in snapshot mode, because
        // nothing can be programmed there.
        return !getSnapshotMode();
    }
    
    public boolean hasTraceStartPoints() {
    	// Requires the start/stop block bit in the configuration code register
    	if (!getSnapshotMode() && (m_ConfigurationCode & 0x04000000) != 0) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public boolean hasTraceStopPoints() {
    	// Start and stop points share one hardware block, so support for one implies support for
    	// the other.
    	return hasTraceStartPoints();
    }
    
    public boolean hasTraceRanges() {
        return !getSnapshotMode();
    }
    
    /**
     * Default properties shared between different trace source versions.
     */

    public static IOption cycleAccurateOption(PyObject contextProvider) throws Exception {
        // The callback is named by a string, so it must keep matching the setCycleAccurate method
        // name.
        BooleanOption ca = new BooleanOption("cycleAccurate",
                Messages.CYCLE_ACCURATE_NAME.getLocalisedValue(),
                Messages.CYCLE_ACCURATE_DESC.getLocalisedValue(), null, true, false);
        ca.setCallback(ARMCoreTraceSourceBase.class, "setCycleAccurate");
        ca.setCallbackContextProvider(contextProvider);
        return ca;
    }
    /**
     * Returns a new list each time, so callers may append subclass-specific options.
     */
    public static List<IOption> defaultOptions(PyObject contextProvider) throws Exception {
        List<IOption> options = new ArrayList<IOption>();
        options.add(cycleAccurateOption(contextProvider));
        return options;
    }        

    /**
     * Reserves an address comparator so that it is not allocated by this trace source.
     */
    public boolean reserveComparator(int idx)
    {
        // Delegates to the shared comparator pool and returns its result; this affects triggers,
        // start/stop points and ranges alike.
        return m_comparatorIDs.reserve(idx);
    }

    public boolean unreserveComparator(int idx)
    {
        return m_comparatorIDs.unreserve(idx);
    }

    /**
     * May not be an indication of actual available comparators if reserved
     */
    public int[] getAvailableComparatorSet()
    {
        return m_comparatorIDs.getUnusedSet();
    }

    public int[] getReserverdComparatorSet()
    {
        return m_comparatorIDs.getReservedSet();
    }

    /**
     * Allocates a counter and stores its configuration.
     * @param enableEvent Event to enable counter
     * @param reloadValue Value that can be reloaded
     */
    protected int addCounter(int enableEvent, int reloadValue) throws DTSLException {
        // The reload event refers to the counter itself, so with setCounters this counter reloads
        // reloadValue each time its own event fires.
        int id = m_counters.get();
        int reloadEvent = ETMPTMCommonRegisters.eventValue(4, id, 0, 0, 0);
        CounterConfig cfg = new CounterConfig(enableEvent, reloadEvent, reloadValue);
        m_counterConfigs.put(id, cfg);
        return id;
    }

    /**
     * Frees a counter and removes its saved configuration
     * @param counterID Counter allocated ID when counter added
     */
    protected void clearCounter(int counterID) {
        // The counter is freed and its configuration removed together, so setCounters then treats
        // the ID as unused and writes the never-event defaults for it.
        m_counters.free(counterID);
        m_counterConfigs.remove(counterID);
    }

    protected void setupTimestampCounter() throws DTSLException {
        // Does nothing if a counter is already allocated, so repeated calls keep one counter.
        if (m_timestampEventCounter == -1) {
            m_timestampEventCounter = addCounter(ETMPTMCommonRegisters.EVENT_ALWAYS, m_timestampPeriod);
        }
    }

    protected void releaseTimestampCounter() {
        if (m_timestampEventCounter != -1) {
            clearCounter(m_timestampEventCounter);
            m_timestampEventCounter = -1;
        }
    }

    /**
     * The value used by the timestamp counter if enabled
     * @param period Number of cycles between reloads of the counter (and thus timestamps)
     */
    public void setTimestampPeriod(int period) throws DTSLException {
        // On a change, the counter is released and allocated again so the new reload value is
        // stored; this also allocates a counter when none was held, and the ID may differ from
        // before.
        if (period != m_timestampPeriod) { //Only if a change
            m_timestampPeriod = period;
            releaseTimestampCounter();
            setupTimestampCounter();
        }
    }
    
    /**
     * Adds the trace source specific register values needed to decode the trace stream. The base
     * implementation adds the IDR value.
     * @param regValues the register values relevant for trace decode are added to this map
     */
    void getRegisterValuesForDecode(Map<Integer, Integer> regValues) {
    	// Base hook: only ETMIDR is added; subclasses add further registers needed for decode.
    	regValues.put(ETMPTMCommonRegisters.ETMIDR, m_IDReg);
    }
    
    private Map<Integer, Integer> getRegisterValuesFromConfiguration() {
    	// Later puts override earlier ones: decode values come first, then the connect baseline,
    	// then the user image, and finally the merged ETMCR. Insertion order is kept.
    	Map<Integer, Integer> regValues = new LinkedHashMap<Integer, Integer>();

    	// Add any values need to provide correct decode in snapshot mode
    	getRegisterValuesForDecode(regValues);
    	
        if (!getSnapshotMode()) {
            try {
                Device.RegisterWriteSequence regWrites = new Device.RegisterWriteSequence();
                setupRegisterValues(regWrites);

                for (Tuple<Integer, Integer> w : regWrites.getRegisterValues()) {
                	regValues.put(w.ta, w.tb);
                }
                
                regValues.putAll(buildRegisterImage());
                regValues.put(ETMPTMCommonRegisters.ETMCR, getControlRegValue());
                return regValues;
            } catch (DTSLException e) {
                return regValues;
            }
        } else {
            try {
            	// In snapshot mode only the decode values and the stored ETMCR are reported,
            	// because no configuration is computed.
            	regValues.put(ETMPTMCommonRegisters.ETMCR, readRegister(ETMPTMCommonRegisters.ETMCR));
                return regValues;
            } catch (DTSLException e) {
                return regValues;
            }
        }
    }
    
    @Override
    public Map<String,String> getMetadata() {
        Map<String,String> metadata = super.getMetadata();
        // Encoding name followed by major.minor version, for example a name X with version 3 and
        // minor 5 gives "X3.5".
        metadata.put("format", String.format("%s%d.%d", getEncodingName().toString(), getMajorVersion(), getMinorVersion()));
        return metadata;
    }
    
    @Override
    public List<RegisterValue> getRegistersForSnapshot() {
        List<RegisterValue> regs = new ArrayList<>();
        for (Map.Entry<String, Integer> reg : getRegisterIDs().entrySet()) {
            try {
                // Each register is read on its own, and failed reads are skipped, so the list can
                // be shorter than getRegisterIDs.
                int registerValue = readRegister(reg.getValue());
                regs.add(new RegisterValue(reg.getKey(), reg.getValue(), 32, new int[]{registerValue}));
            } catch (DTSLException e) {
                //Register read failed, skip it.
            }
        }
        return regs;
    }
    
    @Override
    public List<RegisterValue> getRegistersForCurrentConfiguration() {        
        List<RegisterValue> regs = new ArrayList<>();

        if (m_DTSLOwnsTraceSource) {
            // Reports the configuration DTSL would write, filtered to named registers; IDs that
            // have no computed value are left out.
            Map<Integer, Integer> regValues = getRegisterValuesFromConfiguration();
            
            for (Map.Entry<String, Integer> reg : getRegisterIDs().entrySet()) {
                Integer val = regValues.get(reg.getValue());
                if (val != null) {
                    regs.add(new RegisterValue(reg.getKey(), reg.getValue(), 32, new int[]{val}));
                }
            }
            return regs;
        } else {
            // When DTSL does not own the unit, its computed state does not match the hardware, so
            // the live registers are read instead.
            regs.addAll(getRegistersForSnapshot());
            return regs;
        }
    }
    
    public Map<String,Integer> getRegisterIDs() {
        // Read-only view over the shared static map; subclasses can override to report more
        // registers.
        return Collections.unmodifiableMap(COMMON_REGS);
    }
    /**
     * Pull a field out of an int value, bit mask it, and shift it right
     * by shift bits
     * @param val Int to extract the field from
     * @param mask Bit mask to apply to the data before shifting (indicating where the field lives in the int)
     * @param shift Number of bits to shift rest of the value down by
     * @return Field value after bit masking and shifting
     */
    private static int extractField(int val, int mask, int shift) {
        // Unsigned shift, so a mask reaching bit 31 yields no sign bits. Example: val 0x00004003,
        // mask 0xE000, shift 13 gives 2.
        return (val & mask) >>> shift;
    }
    /**
     * Stored configuration for one allocated counter, read by setCounters when building the
     * register image.
     */
    private static class CounterConfig {
        /** Event to enable counter */
        int enableEvent;
        /** Event for reloading counter */
        int reloadEvent;
        /** Value for counter to reload when reload event trace */
        int reloadValue;
        
        public CounterConfig(int enableEvent, int reloadEvent, int reloadValue) {
            this.enableEvent = enableEvent;
            this.reloadEvent = reloadEvent;
            this.reloadValue = reloadValue;
        }        
    }
}
