package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.configurations.options.BooleanOption;
import com.belbelio.debug.dtsl.configurations.options.IOption;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.NullTimestampMapper;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IETMv4TraceSource;
import com.belbelio.debug.dtsl.interfaces.ITimestampMapper;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;
import com.belbelio.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.python.core.PyObject;

public class ETMv4TraceSource extends ConnectableTraceSource implements
		IETMv4TraceSource {
	
	private ITimestampMapper m_mapper = new NullTimestampMapper();
	/**
	 * Triggers, start points, stop points and ranges all draw from this one allocator, so they
	 * compete for the same comparators. Each gets a distinct offset, and the register writers rely
	 * on that because all of them program the same comparator registers at 256 + 2 * offset.
	 */
	private ETMComparatorAllocator m_comparators = new ETMComparatorAllocator();
	private TraceAddressStore m_Triggers = new TraceAddressStore(m_comparators);
	private TraceAddressStore m_Starts = new TraceAddressStore(m_comparators);
	private TraceAddressStore m_Stops = new TraceAddressStore(m_comparators);
	private RangeAddressesStore m_Ranges = new RangeAddressesStore(m_comparators);
	/**
	 * While false, postConnect and traceStart write no configuration (traceStart still enables the
	 * unit), and getRegistersForCurrentConfiguration reports hardware values only.
	 */
	private boolean m_DTSLOwnsTraceSource = true;
	private int m_DefaultTriggerID = -1;
	
	public ETMv4TraceSource(IConfiguration configuration, int deviceNo,
			int streamID, String name) throws DTSLException {
		super(configuration, deviceNo, streamID, name,
				ITraceSource.TraceSourceEncodingType.ETM, Messages.ETM_DISPLAY_NAME
						.format().getLocalisedValue());
		
		// Add wrapper to handle power loss
		setRegisterAccessWrapper(new SysControlRegisterWrapper(getRegisterAccessWrapper(), new SysControlRegisterWrapper.PowerDownRecovery() {
			@Override
			public void tryToRecoverFromPowerDown() throws DTSLException {
				// Recovery reruns the whole connect sequence: OS unlock, programming mode, ID
				// reads and, when DTSL owns the source, the initial writes. The user configuration
				// is only written again by traceStart.
				ETMv4TraceSource.this.postConnect();
			}
		}));

		// Request these resources get allocated up front (so we can always control them)
		if (m_triggerResource == -1)
			m_triggerResource = m_resourceSelection.get();
		
		// The trigger and timestamp selectors are reserved once here and held for the object's
		// lifetime, so enableTriggers and setTimestampEvents use them without allocating.
		if (m_timestampResource == -1)
			m_timestampResource = m_resourceSelection.get();
	}
	
	/**
	 * Give up control over the programming of this trace source.
	 * @return whether DTSL previously had control of this trace source
	 */
	public boolean relinquishControl() {
		
		// Returns the previous ownership, so of repeated calls only the first returns true.
		// resumeControl restores ownership.
		boolean firstCall = m_DTSLOwnsTraceSource;
		m_DTSLOwnsTraceSource = false;
		return firstCall;
	}
	
	public void resumeControl() {
		m_DTSLOwnsTraceSource = true;
	}

	/**
	 * Pairs with the even-ID rule for data trace. Instruction ID 0x10 gives data ID 0x11.
	 */
	public int dataStreamID() {
		// Use one higher than the instruction stream ID
		return getStreamID() + 1;
	}

	@Override
	public void postConnect() throws DTSLException {

		if (!getSnapshotMode()) {
			// Generally, we expect the OS lock not to be set.
			// Allow the target an opportunity to clear it, if it is.
			unlockIfLocked();

			// Disable the trace unit so we can make configuration changes
			// without worrying which trigger might cause it to start/stop tracing
			enterProgrammingMode();
		}
		// In snapshot mode, the trace unit isn't running anyway.
		// We are only allowed to read registers, so make do with what we can
		// discover from the early part of the ID map...
		trcidr0 = readRegister(120);
		trcidr1 = readRegister(121);
		trcidr2 = readRegister(122);
		trcidr8 = readRegister(96);
		trcidr9 = readRegister(97);
		trcidr10 = readRegister(98);
		trcidr11 = readRegister(99);
		trcidr12 = readRegister(100);
		trcidr13 = readRegister(101);
		trcauthstatus = readRegister(1006);
		if (getSnapshotMode()) {
			// See what we can extract from the current configuration
			// (e.g. for post-mortem)
			configureFromRegisters();
		}
		else {
			// Use the fields we expect to have (more could be added here)
			trcidr3 = readRegister(123);
			// trcidr3 to trcidr5 are read only in live mode, and must be read before the resource
			// limits and initial writes below. In snapshot mode they keep whatever they held, and
			// the capability queries that use them see those values.
			trcidr4 = readRegister(124);
			trcidr5 = readRegister(125);

			// Set the maximum available resources
			m_comparators
					.setMaximumResources(2 * getNumAddressComparatorPairs());
			m_counters.setMaximumResources(getMaximumAvailableCounters());

			// Assume writes to the trace source will be interpreted as
			// permission to referee their configuration
			if (m_DTSLOwnsTraceSource) {
				// The whole sequence is built before anything is written, so a validation throw
				// leaves the hardware untouched.
				Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();
				preparePostConnectRegisterWrites(seq);
				writeRegisterSequence(seq);
			}
		}
	}

	private void preparePostConnectRegisterWrites(Device.RegisterWriteSequence seq) throws DTSLException {
		// Initial configuration for the device
		int streamID = getStreamID();
		
		// Check if the configuration already guarantees data trace is enabled
		// In this case check for available/suitable stream IDs up-front
		if (enableDataTrace) {
			// Data trace needs an even instruction stream ID because the data stream uses ID + 1.
			// This check runs before anything is added, so on failure the sequence is empty.
			if ((streamID & 0x1) != 0)
				throw new DTSLException(Messages.INVALID_STREAM_ID_FOR_DATA
						.format(getName(), Integer.valueOf(streamID)));
		}

		// Stream ID / Trace ID
		seq.add(16, streamID);

		// Checked again here because setCycleAccurate only checks support while connected.
		if (wantCycleAccurate && !hasCycleAccurate())
			throw new DTSLException(Messages.CYCLE_ACCURATE_NOT_SUPPORTED
					.format(getName()));

		// Same as above for data trace: setDataTraceEnabled only checks while connected.
		if (enableDataTrace && !hasDataTrace())
			throw new DTSLException(Messages.DATA_TRACE_NOT_SUPPORTED
					.format(getName()));

		if ((trcidr3 & (1 << 26)) != 0) {
			// Stall control is implemented: disable stalling
			seq.add(11, 0);
		}

		// Synchronization period
		seq.add(13, 0xb);

		// Auxiliary control
		seq.add(6, 0);

		// External input selection
		seq.add(72, 0);

		// ViewInst control
		seq.add(32, 0x201);
		
		// Registers 33 and 34 are only written here when comparator pairs exist. enableRanges and
		// enableStartStops write them without that condition.
		if (getNumAddressComparatorPairs() != 0) {
			// No view inst address comparators (yet)
			seq.add(33, 0);
	
			// No view inst start/stop (yet)
			seq.add(34, 0);
		}

		// No processor comparators (yet)
		if (getNumProcessorComparatorInputs() != 0) {
			seq.add(35, 0);
		}
	}
    
	/**
	 * @return whether the trace source is locked for exclusive access by the
	 *         core
	 * @throws DTSLException
	 *             read of the hardware failed
	 */
	private boolean isLocked() throws DTSLException {
		// Read the OS Lock Status Register...
		int oslsrVal = readRegister(193);
		// Bit 1 is only trusted when bit 3 reports the OS lock as implemented.
		if ((oslsrVal & 0x8) != 0) {
			// OS Lock can be supported
			if ((oslsrVal & 0x2) != 0)
				return true;
		}
		return false; // No OS lock, or OS not locked...
	}

	private static final int ACK_BIT_TRIES = 100;

	/**
	 * Pending settings for one allocated counter, kept in m_counterConfigs under the counter ID.
	 */
	private static class CounterConfig {
		int enableEvent;
		int reloadValue;

		public CounterConfig(int enableEvent, int reloadValue) {
			this.enableEvent = enableEvent;
			this.reloadValue = reloadValue;
		}
	}

	/**
	 * Given the trace source is locked, try to clear the OS Lock.
	 * 
	 * @throws DTSLException
	 *             if cannot read Trace source registers, or if fails to reset
	 *             OS lock bit after 'ACK_BIT_TRIES' attempts.
	 */
	private void unlockIfLocked() throws DTSLException {
		if (isLocked()) {
			writeRegister(192, 0);
			// Polls up to ACK_BIT_TRIES times with no delay between reads. The limit is a count of
			// register reads, not a time.
			for (int i = 0; i < ACK_BIT_TRIES; ++i) {
				if (!isLocked())
					return;
			}
			throw new DTSLException(Messages.FAILED_TO_CLEAR_OS_LOCK
					.format(getName()));
		}
	}

	private void configureFromRegisters() throws DTSLException {
		// Sync up with trace context
		setStreamID(readRegister(16));
		int configr = readRegister(4);	
		// Data trace counts as enabled when either the value bit or the address bit is set.
		wantCycleAccurate = (configr & (1 << 4)) != 0;
		enableVirtualization = (configr & (1 << 7)) != 0;
		enableContext = (configr & (1 << 6)) != 0;
		enableDataValueTrace = (configr & (1 << 17)) != 0;
		enableDataAddrTrace = (configr & (1 << 16)) != 0;
		enableDataTrace = enableDataValueTrace || enableDataAddrTrace;
		m_timestampingEnabled = (configr & (1 << 11)) != 0;
		
		// Start/stop points, ranges, triggers and the cycle count threshold
		// are not restored from the registers.
	}

	private boolean isIdle() throws DTSLException {
		// Read the Trace Status Register...
		int stat = readRegister(3);
		if ((stat & (1 << 0)) != 0)
			return true;
		return false;
	}

	private void enterProgrammingMode() throws DTSLException {
		// Disable the trace unit
		rmwRegister(1, 0x1, 0);
		// Wait for trace to become inactive, otherwise programming values will
		// be UNPREDICTABLE.
		for (int i = 0; i < ACK_BIT_TRIES; ++i) {
			// Same polling rule as unlockIfLocked: up to ACK_BIT_TRIES status reads, then failure.
			if (isIdle())
				return;
		}
		throw new DTSLException(Messages.TRACE_SOURCE_STOP_FAIL
				.format(getName()));
	}

	private void leaveProgrammingMode() throws DTSLException {
		// Enable the trace unit
		rmwRegister(1, 0x1, 1);
		// Wait for trace to become active
		for (int i = 0; i < ACK_BIT_TRIES; ++i) {
			// The unit counts as started once the idle bit clears.
			if (!isIdle())
				return;
		}
		throw new DTSLException(Messages.TRACE_SOURCE_START_FAIL
				.format(getName()));
	}

	private static int extractField(int val, int mask, int shift) {
		// Unsigned shift, so a mask reaching bit 31 still yields a non-negative field.
		// extractField(0x4130, 0xf00, 8) = 1.
		return (val & mask) >>> shift;
	}

	private static int makeField(int val, int mask, int shift) {
		// Bits shifted past the mask are dropped. makeField(0x4, 0xf0000, 16) = 0x40000.
		return (val << shift) & mask;
	}

	private static void addReg64(Device.RegisterWriteSequence seq, int id, long val) {
		// Low word goes to id and high word to id + 1. 0x180000000 writes 0x80000000, then 0x1.
		seq.add(id, val & 0xffffffffL);
		seq.add(id + 1, (val & 0xffffffff00000000L) >>> 32);
	}
	
	private void enableTriggers(Device.RegisterWriteSequence seq) throws DTSLException
	{
		Set<Integer> triggerComparatorIDs = m_Triggers.getIdsToSet();
		
		if (!triggerComparatorIDs.isEmpty()) {
			// Event 0 selects the trigger resource
			seq.add(8, 0x2 + m_triggerResource);
			seq.add(9, 0x811);
		}
		else {
		// Default values for control/selection resources.
			seq.add(8, 0);
			seq.add(9, 0x0);
		}
		
		int comparatorBits = 0;
		// One bit per comparator offset. The selector's 16-bit field keeps only offsets 0 to 15.
		for (int id : triggerComparatorIDs) {
			int comparatorId = m_Triggers.getOffset(id);
			comparatorBits = comparatorBits | (1 << comparatorId);
			// Each comparator uses two register IDs, hence the stride of 2. Offset 3 uses 262/263
			// for the value and 294/295 for the access type.
			addReg64(seq, 256 + (comparatorId * 2), m_Triggers.getAddress(id));
			// We don't support context-aware setting now.
			addReg64(seq, 288 + (comparatorId * 2), 0);
		}

		// Selection register (after comparator values...)
		seq.add(130 + m_triggerResource, 
				// Resource group: single address comparators
				makeField(0x4, 0xf0000, 16) |
				// Selected comparators
				makeField(comparatorBits, 0xffff, 0));
	}
	
	private void enableStartStops(Device.RegisterWriteSequence seq) throws DTSLException
	{
		Set<Integer> startComparatorIDs = m_Starts.getIdsToSet();
		Set<Integer> stopComparatorIDs = m_Stops.getIdsToSet();
		
		int startComparatorBits = 0;
		int stopComparatorBits = 0;

		for (int id : startComparatorIDs) {
			int comparatorId = m_Starts.getOffset(id);
			startComparatorBits = startComparatorBits | (1 << comparatorId);
			addReg64(seq, 256 + (comparatorId * 2), m_Starts.getAddress(id));
			// We don't support context-aware setting now.
			addReg64(seq, 288 + (comparatorId * 2), 0);
		}
		for (int id : stopComparatorIDs) {
			int comparatorId = m_Stops.getOffset(id);
			stopComparatorBits = stopComparatorBits | (1 << comparatorId);
			addReg64(seq, 256 + (comparatorId * 2), m_Stops.getAddress(id));
			// We don't support context-aware setting now.
			addReg64(seq, 288 + (comparatorId * 2), 0);
		}

		// The start/stop logic begins in the started state unless
		// start or stop points are in use.
		boolean isUsingStartStop = !startComparatorIDs.isEmpty() || !stopComparatorIDs.isEmpty();
		// Writes 0x201 when there are no start or stop points and 0x1 otherwise. The no-points
		// value is the same one postConnect writes.
		seq.add(32, (isUsingStartStop ? 0x0 : 0x200) | 0x1);
		// Start comparators go in the low 16 bits and stop comparators in the high 16. Start
		// offset 1 with stop offset 2 gives 0x40002.
		seq.add(34, startComparatorBits | (stopComparatorBits << 16));
	}
	
	private void enableRanges(Device.RegisterWriteSequence seq) throws DTSLException
	{
		Set<Integer> rangeIDs = m_Ranges.getIdsToSet();
		
		int comparatorPairBits = 0;

		for (int id : rangeIDs) {
			int startComparatorId = m_Ranges.getOffsetStart(id);
			int endComparatorId = m_Ranges.getOffsetEnd(id);
			// One bit per comparator pair, indexed by the start offset divided by 2. Start offset
			// 4 sets bit 2 (0x4).
			comparatorPairBits = comparatorPairBits
					| (1 << (startComparatorId / 2));
			addReg64(seq, 256 + (startComparatorId * 2), m_Ranges.getAddressStart(id));
			// We don't support context-aware setting now.
			addReg64(seq, 288 + (startComparatorId * 2), 0);
			addReg64(seq, 256 + (endComparatorId * 2), m_Ranges.getAddressEnd(id));
			// We don't support context-aware setting now.
			addReg64(seq, 288 + (endComparatorId * 2), 0);
		}

		seq.add(33, comparatorPairBits);
	}
	
	private void configureViewData(Device.RegisterWriteSequence seq) throws DTSLException
	{
		// No view data filtering
		seq.add(0x29, 0);
		seq.add(0x2a, 0);
	}
	
	private void setGeneralConfig(Device.RegisterWriteSequence seq) throws DTSLException
	{
		int configr = 0;
		
		if (wantCycleAccurate) {
			// The threshold written is never below the minimum in trcidr3 bits 0 to 11. A minimum
			// of 20 with a threshold of 4 writes 20.
			configr |= (1 << 4);
			// Threshold is at least TRCIDR3.CCITMIN
			seq.add(14, Math.max(extractField(trcidr3, 0xfff, 0),
					cycleCountThreshold));
		}
		
		if (enableVirtualization)
			configr |= (1 << 7);
		if (enableContext)
			configr |= (1 << 6);
		
		if (enableDataTrace) {
			
			// Bits 1 and 2 are set for any data trace, on top of the value and address bits.
			configr |= (0x3 << 1);
	
			if (enableDataValueTrace)
				configr |= 1 << 17;
			if (enableDataAddrTrace)
				configr |= 1 << 16;
			
			// ViewData enabled
			seq.add(0x28, 0x1);
		} else {
			// ViewData disabled
			seq.add(0x28, 0);
		}
		
		if (m_timestampingEnabled) {
			configr |= (1 << 11);
			
			// Timestamp event is set up in setTimestampEvents
			seq.add(12, 0);
		}
		// All other functionality disabled by default at present...
		seq.add(4, configr);
	}

	/**
	 * Prepare ETM register writes which represent the user's current
	 * configuration.
	 * 
	 * @throws DTSLException
	 */
	private void prepareStartTraceRegisterWrites(Device.RegisterWriteSequence seq) throws DTSLException {

		setGeneralConfig(seq);

		// Event control
		enableTriggers(seq);
		
		// Start/stop configurations
		enableStartStops(seq);
		
		// Address ranges
		enableRanges(seq);
		
		// Counters
		setCounters(seq);
		// Must stay after setGeneralConfig. Both write register 12, and when the unit has
		// timestamping the later entry is the one that sticks.
		setTimestampEvents(seq);

		// View data triggers/start points, excludes ranges, and functions.
		configureViewData(seq);
	}
	
	private void doUserConfiguration() throws DTSLException {
		Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();
		prepareStartTraceRegisterWrites(seq);
		writeRegisterSequence(seq);
	}

	/**
	 * Read-Modify-Write a trace source register with masking.
	 * @param address of register to update
	 * @param mask set of which bits to affect
	 * @param val whose bits will be over-written into register. Only bits within given mask are affected.
	 * @throws DTSLException
	 */
	private void rmwRegister(int address, int mask, int val)
			throws DTSLException {
		int old = readRegister(address);
		// Only bits inside the mask change. rmwRegister(1, 0x1, 0) clears bit 0 and keeps the
		// rest.
		writeRegister(address, (old & ~mask) | (val & mask));
	}

	private int trcidr0, trcidr1, trcidr2, trcidr3, trcidr4, trcidr5, trcidr8, trcidr9, trcidr10, trcidr11, trcidr12, trcidr13;
	private boolean enableDataTrace, enableDataAddrTrace, enableDataValueTrace;
	private int trcauthstatus;
	private boolean enableVirtualization, enableContext;
	
	@Override
	public int getMajorVersion() {
		return extractField(trcidr1,0xf00,8);
	}
	
	@Override
	public int getMinorVersion() {
		return extractField(trcidr1,0xf0,4);
	}

	/**
	 * Each pair holds two single comparators, so 4 pairs allow 8 allocations in m_comparators.
	 */
	private int getNumAddressComparatorPairs() {
		return extractField(trcidr4,0xf,0);
	}
	
	private int getNumProcessorComparatorInputs() {
		return extractField(trcidr4,0xf000,12);
	}
	
	private int getNumResourceSelectionPairs() {
		// The field plus one, except that a reading of 0 on minor version 3 or later means no
		// pairs. A field of 7 gives 8 pairs.
		int numrspair = extractField(trcidr4,0xf0000,16);
		// Fixup an ETMv4.3-compatible reading
		if (getMinorVersion()>=3 && numrspair == 0)
			return 0;
		return numrspair + 1;
	}

	public int getPortWidth() {
		return 32;
	}

	public boolean has32bitThumb() {
		return true;
	}

	@Override
	public void traceStart(ITraceCapture traceCapture) throws DTSLException {
		// Check to see if we need to reconfigure the trace source before restarting it
		if (!getSnapshotMode() && isEnabled() && isIdle()) {
			if (m_DTSLOwnsTraceSource) {
				doUserConfiguration();
			}
			leaveProgrammingMode();
		}
	}

	@Override
	public void traceStop(ITraceCapture traceCapture) throws DTSLException {
		// Stop tracing
		if (!getSnapshotMode()) {
			enterProgrammingMode();
		}
	}

//// ADDRESS COMPARATORS, INCLUDING TRIGGERS, AND ADDRESS RANGES
	
	public boolean hasCycleAccurate() {
		if ((trcidr0 & (1 << 7)) != 0)
			return true;
		return false;
	}

	public void setCycleAccurate(boolean enable) throws DTSLException {
		// Support is only checked while connected. Settings made before connecting are checked
		// again when the post-connect writes are prepared.
		if (enable && isConnected() && !hasCycleAccurate())
			throw new DTSLException(Messages.CYCLE_ACCURATE_NOT_SUPPORTED
					.format(getName()));
		wantCycleAccurate = enable;
	}

	private boolean wantCycleAccurate;

	public boolean isCycleAccurate() {
		return wantCycleAccurate;
	}

	public boolean hasTriggers() {
		// Needs at least one resource selection pair and is unavailable in snapshot mode.
		if (!getSnapshotMode() && getNumResourceSelectionPairs() > 0)
			return true;
		return false;
	}

	public long getTriggerAddress() throws DTSLException {
		if (m_DefaultTriggerID == -1)
			throw new DTSLException(Messages.TRIGGER_NOT_SET);
		return m_Triggers.getAddress(m_DefaultTriggerID);
	}

	public void setTriggerAddress(long address) throws DTSLException {
		if (m_DefaultTriggerID != -1)
			m_Triggers.clear(m_DefaultTriggerID);
		// The previous default trigger is cleared before adding, so the default never holds two
		// comparators.
		m_DefaultTriggerID = addTriggerAddress(address);
	}

	public void clearTriggerAddress() throws DTSLException {
		if (m_DefaultTriggerID == -1)
			throw new DTSLException(Messages.TRIGGER_NOT_SET);
		m_Triggers.clear(m_DefaultTriggerID);
		m_DefaultTriggerID = -1;
	}

	public int addTriggerAddress(long address) throws DTSLException {
		if (!hasTriggers()) {
			throw new DTSLException(Messages.TRIGGERS_NOT_SUPPORTED);
		}

		return m_Triggers.add(address);
	}

	public Collection<Integer> getTriggerIDs() {
		return m_Triggers.getIdsToSet();
	}

	public long getTriggerAddress(int id) throws DTSLException {
		return m_Triggers.getAddress(id);
	}

	public void clearTrigger(int id) throws DTSLException {
		m_Triggers.clear(id);
	}

	public void clearAllTriggers() throws DTSLException {
		m_Triggers.clearAll();
	}
	
	
	

//// TRACE START/STOP

	public int addTraceStartPoint(long address) throws DTSLException {

		if (!hasTraceStartPoints()) {
			throw new DTSLException(Messages.STARTS_NOT_SUPPORTED);
		}

		return m_Starts.add(address);
	}

	public boolean hasTraceStartPoints() {

		// Generally, we allow the ETM user configuration to set the trace
		// start/stop points in
		// LIVE mode, but these features are not available in snapshot mode.

		return !getSnapshotMode();
	}

	public int addTraceStopPoint(long address) throws DTSLException {

		if (!hasTraceStopPoints()) {
			throw new DTSLException(Messages.STOPS_NOT_SUPPORTED);
		}
		return m_Stops.add(address);
	}

	public boolean hasTraceStopPoints() {

		// Generally, we allow the ETM user configuration to set the trace
		// start/stop points in
		// LIVE mode, but these features are not available in snapshot mode.

		return !getSnapshotMode();
	}
	
	
	public int addTraceRange(long from, long to) throws DTSLException {

		if (!hasTraceRanges()) {
			throw new DTSLException(Messages.RANGES_NOT_SUPPORTED);
		}
		return m_Ranges.add(from, to);
	}

	public boolean hasTraceRanges() {

		// Generally, we allow the ETM user configuration to set the trace
		// ranges in
		// LIVE mode, but these features are not available in snapshot mode.

		return !getSnapshotMode();
	}
	
	public long getTraceRangeStart(int id) throws DTSLException {
		return m_Ranges.getAddressStart(id);
	}
	
	public long getTraceRangeEnd(int id) throws DTSLException {
		return m_Ranges.getAddressEnd(id);
	}
	
	public Collection<Integer> getTraceRangeIDs() {
		return m_Ranges.getIdsToSet();
	}
	
	public void clearTraceRange(int id) throws DTSLException {
		m_Ranges.clear(id);
	}
	
	public void clearAllTraceRanges() throws DTSLException {
		m_Ranges.clearAll();
	}
	
	public void clearTraceRanges() throws DTSLException {
		m_Ranges.clearAll();
	}
	
	public long getTraceStartPoint(int id) throws DTSLException {
		return m_Starts.getAddress(id);
	}

	public long getTraceStopPoint(int id) throws DTSLException {
		return m_Stops.getAddress(id);
	}
	
	public Collection<Integer> getTraceStartPointIDs() {
		return m_Starts.getIdsToSet();
		
	}
	
	public Collection<Integer> getTraceStopPointIDs() {
		return m_Stops.getIdsToSet();
		
	}
	
	public void clearTraceStartPoint(int id) throws DTSLException {
		m_Starts.clear(id);
	}
	
	public void clearAllTraceStartPoints() throws DTSLException {
		m_Starts.clearAll();
	}
	
	public void clearTraceStopPoint(int id) throws DTSLException {
		m_Stops.clear(id);
	}
	
	public void clearAllTraceStopPoints() throws DTSLException {
		m_Stops.clearAll();
	}



//// TIMESTAMPING AND CONTEXT SETTINGS
	public IARMCoreTraceSource.TimestampEncoding getTimestampEncoding() {
		return IARMCoreTraceSource.TimestampEncoding.BINARY;
	}

	public IARMCoreTraceSource.TimestampSize getTimestampSize() {
		// Bits 24 to 28 of trcidr0: 0x8 means 64 bits, 0 means no timestamping (see
		// hasTimestamping), and anything else is reported as 48.
		if (extractField(trcidr0, 0x1f << 24, 24) == 0x8) {
			return IARMCoreTraceSource.TimestampSize.BITS_64;
		}
		else {
			return IARMCoreTraceSource.TimestampSize.BITS_48;
		}
	}
	
	public boolean hasTimestamping() {
		if (extractField(trcidr0, 0x1f << 24, 24) == 0) {
			return false;
		}
		return true;
	}
	
	public void setTimestampMapper(ITimestampMapper mapper) {
		m_mapper = mapper;
	}

	public ITimestampMapper getTimestampMapper() {
		return m_mapper;
	}
	
	public void setTimestampingEnabled(boolean enable) throws DTSLException {
		// Support is only checked while connected. Enabling reserves a counter and disabling frees
		// it.
		if (enable && isConnected() && !hasTimestamping()) {
			throw new DTSLException(Messages.TIMESTAMPING_NOT_SUPPORTED
					.format(getName()));
		}
		m_timestampingEnabled = enable;
		if (enable)
			setupTimestampCounter();
		else
			releaseTimestampCounter();
	}

	private void setupTimestampCounter() throws DTSLException {

		// Allocates only if no counter is held, so repeated enables share one counter.
		if (m_timestampEventCounter == -1)
			m_timestampEventCounter = addCounter(1, m_timestampPeriod);
	}

	private int addCounter(int counterEvent, int reloadValue)
			throws DTSLException {

		int id = m_counters.get();
		CounterConfig cfg = new CounterConfig(counterEvent, reloadValue);

		m_counterConfigs.put(id, cfg);

		return id;
	}

	private void releaseTimestampCounter() {
		if( m_timestampEventCounter != -1) {
			clearCounter(m_timestampEventCounter);
			m_timestampEventCounter = -1;
		}
	}
	
	private boolean m_timestampingEnabled;

	private int m_triggerResource = -1;
	private int m_timestampEventCounter = -1;
	private int m_timestampPeriod = 4096;
	/**
	 * Four counters at most, further limited in postConnect to what trcidr5 reports.
	 */
	private ETMResourceAllocator m_counters = new ETMResourceAllocator(4,
			"COUNTERS");
	/**
	 * Allocator index r is written to register 0x82 + r (TRCRSCTLR(r+2) in the register list) and
	 * used in events as resource r + 2, because selectors 0 and 1 are not used. The 30 entries
	 * cover selectors 2 to 31.
	 */
	private ETMResourceAllocator m_resourceSelection = new ETMResourceAllocator(
			30, "RESOURCES");
	private Map<Integer, CounterConfig> m_counterConfigs = new HashMap<Integer, CounterConfig>();
	private int m_timestampResource = -1;
	private int cycleCountThreshold = 4;

	protected void setTimestampEvents(Device.RegisterWriteSequence etmConfig) throws DTSLException {

		if (hasTimestamping()) {
			// This ensures TIMESTAMPING events are handled.
			if (timestampingEnabled() && m_timestampEventCounter != -1) {
				// The timestamp selector selects the allocated counter by bit, so counter 2 gives
				// 0x4. The event refers to this selector as m_timestampResource + 2, matching
				// register 0x82 + m_timestampResource.
				etmConfig.add(
						0x82 + m_timestampResource,
						ETMv4Registers.createResourceSelector(0, 0, 0x2,
								1 << m_timestampEventCounter));

				// Also, use the resource selector to set the trace unit timestamping event.
				// THIS closes the counter-timestamping connection, such that when the counter TIMES OUT
				// instances of the 'timestamp' packet are generated
				//
				// CAREFUL -- some cores use resources to track context management.
				int counterEvent = ETMv4Registers.createEvent(0, m_timestampResource + 2);
				etmConfig.add(0x0c,	counterEvent);
			}
			else {
				// Set timestamp event to always false
				etmConfig.add(0xc, 0);
			}
		}
	}

	private void clearCounter(int counterID) {
		m_counters.free(counterID);
		// Frees the counter and its config together. setCounters skips any used counter that has
		// no config.
		m_counterConfigs.remove(counterID);
	}

	protected void setCounters(Device.RegisterWriteSequence etmConfig) throws DTSLException {

		for (int counterId : m_counters.getUsedSet()) {
			CounterConfig ctr = m_counterConfigs.get(counterId);
			if (ctr != null) {
				// If this is counter 0, and this TRCIDR5 says it's special spot, just set reload.
				if (counterId != 0 || !hasReducedFunctionCounter()) {
					// A reduced-function counter 0 only gets its reload value. Other counters also
					// get control (bit 16 plus the enable event) and a starting count equal to the
					// reload value.
					etmConfig.add(0x54 + counterId,
							(1 << 16) | ctr.enableEvent);
					etmConfig.add(0x58 + counterId, ctr.reloadValue);
				}
				etmConfig.add(0x50 + counterId, ctr.reloadValue);
			}
		}

		for (int counterId : m_counters.getUnusedSet()) {
			// If this is counter 0, and this TRCIDR5 says it's special spot, just set reload to 0
			if (counterId != 0 || !hasReducedFunctionCounter()) {
				etmConfig.add(0x54 + counterId, 0);
				etmConfig.add(0x58 + counterId, 0);
			}
			// Unused counters are zeroed, so no earlier counter setup stays in the registers.
			etmConfig.add(0x50 + counterId, 0);
		}
	}

	public boolean hasReducedFunctionCounter() {
		// Is it a reduced-function counter
		if (((trcidr5 >> 31) & 0x1) != 0)
			return true;
		return false;
	}
	
	public void setTimestampFrequency(int period) throws DTSLException {
		// Acts only when the period actually changes.
		if (period != m_timestampPeriod) {
			m_timestampPeriod = period;
			
			// change timestamping to use a new period.
			// -- try to reconstitute resources in the same order, so that if anything is TSTAMP-resource linked, it still will be.
			
			releaseTimestampCounter();
			setupTimestampCounter();
		}
	}

	private int getMaximumAvailableCounters() {
		// A reading above 4 is not trusted and treated as no counters
		int numCounters = (trcidr5 >>> 28) & 0x7;
		if (numCounters <= 4)
			return numCounters;
		else
			return 0;
	}

	public boolean timestampingEnabled() {
		return m_timestampingEnabled;
	}

	public boolean hasAlternativeBranchPacketEncoding() {
		return false;
	}
	
//// VIRTUALIZATION, CONTEXT TRACING
	

	public boolean hasVirtualization() {
		
		// TRCIDR2.VMIDSIZE > 00000 indicates support for virtualization
		if (extractField(trcidr2, 0x1f << 10, 10) != 0)
			return true;

		return false;
	}

	public void setVirtualizationEnabled(boolean enable) throws DTSLException {
		if (enable && !hasVirtualization()) {
			throw new DTSLException(
					Messages.VIRTUALIZATION_EXTENSIONS_NOT_SUPPORTED
							.format(getName()));
		}
		enableVirtualization = enable;
	}

	public boolean virtualizationEnabled() {
		return enableVirtualization;
	}

	public boolean hasSecurityExtensions() {
		// TRCAUTHSTATUS: 00 -- not implemented
		// TRCAUTHSTATUS: 10 -- not implemented
		// TRCAUTHSTATUS: 01 -- implemented, but controlled by NS-SDD & SPIDEN
		// TRCAUTHSTATUS: 11 -- always allowed
		if ((trcauthstatus & (0x3 << 2)) != 0)
			return true;

		return false;
	}

	public boolean hasContextIDs() {
		// TRCIDR2.CIDSIZE > 0 indicates we have context IDs
		if (extractField(trcidr2, 0x1f << 5, 5) != 0)
			return true;

		return false;
	}

	public boolean contextIDsEnabled() {
		return enableContext;
	}

	public IARMCoreTraceSource.ContextIDSize getContextIDSize() {
		if (hasContextIDs())
			return IARMCoreTraceSource.ContextIDSize.BITS_31_0;
		else
			return IARMCoreTraceSource.ContextIDSize.NONE;
	}

	public void setContextIDs(boolean enable) throws DTSLException {
		if (enable && !hasContextIDs()) {
			throw new DTSLException(Messages.CONTEXT_IDS_NOT_SUPPORTED
					.format(getName()));
		}
		enableContext = enable;
	}

	public void setContextIDs(boolean enable, IARMCoreTraceSource.ContextIDSize size)
			throws DTSLException {
		// Only the 32-bit size is accepted when enabling. Unlike the one-argument overload,
		// hardware support is not checked.
		if (enable && (size != IARMCoreTraceSource.ContextIDSize.BITS_31_0)) {
			throw new DTSLException(Messages.CONTEXT_IDS_NOT32BIT
					.format(getName()));
		}
		enableContext = enable;
	}

	public boolean getCommitMode() {
		// 0-based
		if ((trcidr0 & (1 << 29)) != 0)
			return true;
		else
			return false;
	}

	public int getMaxSpeculationDepth() {
		return trcidr8;
	}

	public int getNumP0Keys() {
		return trcidr9;
	}

	public int getNumP1Keys() {
		return trcidr10;
	}

	public int getNumSpecialP1Keys() {
		return trcidr11;
	}

	public int getNumCondKeys() {
		return trcidr12;
	}

	public int getNumSpecialCondKeys() {
		return trcidr13;
	}

//// DATA TRACING
	
	public boolean hasDataTrace() {
		if (extractField(trcidr0, 0x3 << 3, 3) != 0)
			return true;
		return false;
	}

	public boolean hasDataAddressTrace() {
		// We can only generate the address part
		return hasDataTrace();
	}

	public boolean hasDataValueTrace() {
		// We can only generate the value part
		return hasDataTrace();
	}

	public boolean hasDataOnlyMode() {
		return false;
	}

	public void setDataTraceEnabled(boolean enable) throws DTSLException {
		if (enable && isConnected() && !hasDataTrace())
			throw new DTSLException(Messages.DATA_TRACE_NOT_SUPPORTED
					.format(getName()));
		enableDataTrace = enable;
	}

	public boolean dataTraceEnabled() {
		return enableDataTrace;
	}

	public void setDataAddressTraceEnabled(boolean enable) throws DTSLException {
		if (enable && isConnected() && !hasDataAddressTrace())
			throw new DTSLException(Messages.DATA_ADDR_TRACE_NOT_SUPPORTED
					.format(getName()));
		enableDataAddrTrace = enable;
	}

	public boolean dataAddressTraceEnabled() {
		return enableDataAddrTrace;
	}

	public void setDataValueTraceEnabled(boolean enable) throws DTSLException {
		if (enable && isConnected() && !hasDataValueTrace())
			throw new DTSLException(Messages.DATA_VALUE_TRACE_NOT_SUPPORTED
					.format(getName()));
		enableDataValueTrace = enable;
	}

	public boolean dataValueTraceEnabled() {
		return enableDataValueTrace;
	}

	public void setDataOnly(boolean enable) throws DTSLException {
		throw new DTSLException(Messages.DATA_ONLY_MODE_NOT_SUPPORTED
				.format(getName()));
	}

	public boolean dataOnlyModeEnabled() {
		return false;
	}
	
	public static IOption cycleAccurateOption(PyObject contextProvider) throws Exception {
		
		// Bound to setCycleAccurate by name through setCallback below.
		BooleanOption ca = new BooleanOption("cycleAccurate",
				Messages.CYCLE_ACCURATE_NAME.getLocalisedValue(),
				Messages.CYCLE_ACCURATE_DESC.getLocalisedValue(), null,
				true, false);
		
		// These code-gen calls are needed on ALL options which have
		// simple model callbacks
		ca.setCallback(ETMv4TraceSource.class, "setCycleAccurate"); //$NON-NLS-1$
		ca.setCallbackContextProvider(contextProvider);
		
		return ca;
	}
	
	public static IOption dataOption(PyObject contextProvider) throws Exception {
		// These settings only get used if/when data tracing is supported.
		List<IOption> childOpts;
		BooleanOption addr = new BooleanOption("address",
				Messages.DATA_TRACE_ADDRESS_OPTION_NAME.getLocalisedValue(),
				Messages.DATA_TRACE_ADDRESS_OPTION_DESC.getLocalisedValue(), null,
				true, true);
		addr.setCallback(ETMv4TraceSource.class, "setDataAddressTraceEnabled"); //$NON-NLS-1$
		addr.setCallbackContextProvider(contextProvider);
		BooleanOption value = new BooleanOption("value",
				Messages.DATA_TRACE_VALUE_OPTION_NAME.getLocalisedValue(),
				Messages.DATA_TRACE_VALUE_OPTION_DESC.getLocalisedValue(), null,
				true, true);
		value.setCallback(ETMv4TraceSource.class, "setDataValueTraceEnabled"); //$NON-NLS-1$
		value.setCallbackContextProvider(contextProvider);

		childOpts = new ArrayList<IOption>();
		childOpts.add(addr);
		childOpts.add(value);
		BooleanOption data = new BooleanOption("data",
				Messages.DATA_TRACE_OPTION_NAME.getLocalisedValue(),
				Messages.DATA_TRACE_OPTION_DESC.getLocalisedValue(), childOpts,
				true, false);
		// Setters are bound by method name, so renaming setDataTraceEnabled,
		// setDataAddressTraceEnabled or setDataValueTraceEnabled breaks these options.
		data.setCallback(ETMv4TraceSource.class, "setDataTraceEnabled"); //$NON-NLS-1$
		data.setCallbackContextProvider(contextProvider);
		return data;
	}
	
	public static List<IOption> defaultOptions(PyObject contextProvider) throws Exception {
		List<IOption> options = new ArrayList<IOption>();
		
		// For now it's just cycle accurate
		options.add(cycleAccurateOption(contextProvider));
		return options;
	}

	public int getDataValueSize() {
		return extractField(trcidr2, 0x1f << 20, 20);
	}

	public int getDataAddressSize() {
		return extractField(trcidr2, 0x1f << 15, 15);
	}

	public int getInstructionAddressSize() {
		return extractField(trcidr2, 0x1f << 0, 0);
	}

	public int getVMIDSize() {
		return extractField(trcidr2, 0x1f << 10, 10);
	}

	public boolean WFxAreBranches() {
		// Only valid from version 4.3
		if (getMinorVersion() < 3)
			return false;
		// Check bit 31 of TRCIDR2
		if ((trcidr2 & (1<<31)) != 0)
			return true;
		return false;
	}
	
	@Override
	public Map<String, String> getMetadata() {
		Map<String, String> metadata = super.getMetadata();
		
		// The encoding name followed by major.minor; major 4 with minor 2 ends in "4.2".
		metadata.put("format", String.format("%s%d.%d", getEncodingName().toString(), Integer.valueOf(getMajorVersion()), Integer.valueOf(getMinorVersion())));
		return metadata;
	}

	@Override
	public List<RegisterValue> getRegistersForSnapshot() {
		List<RegisterValue> regs = new ArrayList<RegisterValue>();

		// With empty overrides every value is read from hardware.
		populateWithRegsFromTarget(regs, Collections.<Integer,Integer>emptyMap());
		return regs;
	}

	@Override
	public List<RegisterValue> getRegistersForCurrentConfiguration() {
		List<RegisterValue> regs = new ArrayList<RegisterValue>();
		
		// When owned, values come from the configuration DTSL would write; otherwise they are read
		// from hardware.
		populateWithRegsFromTarget(regs, m_DTSLOwnsTraceSource ? getRegisterOverridesFromConfiguration() : Collections.<Integer,Integer>emptyMap());
		return regs;
	}
	
	private int possiblyGetRegVal(Map<Integer, Integer> overrides, int id) throws DTSLException {
		Integer overrideVal = overrides.get(id);
		
		// An override always wins over the hardware read.
		return overrideVal == null ? readRegister(id) : overrideVal;
	}

	private void possiblyAddOneReg32(List<RegisterValue> regs, Map<Integer, Integer> overrides, String name, int id) {
		try {
			// A failed read leaves this register out rather than failing the whole list.
			int val = possiblyGetRegVal(overrides, id);
			regs.add(new RegisterValue(name, id, 32, val));
		} catch (DTSLException e) {
		}
	}
	
	private void possiblyAddRegArray32(List<RegisterValue> regs, Map<Integer, Integer> overrides, String nameStem, int idBase, int start, int end) {
		int offset = 0;
		for (int i=start;i<end;++i) {
			// The name uses i while the ID counts up from idBase. "TRCIDR", 0x60, 8 to 14 gives
			// TRCIDR8 at 0x60 through TRCIDR13 at 0x65.
			possiblyAddOneReg32(regs, overrides,nameStem+i,idBase+offset);
			++offset;
		}
	}

	private void possiblyAddOneReg64(List<RegisterValue> regs, Map<Integer, Integer> overrides, String name, int id) {
		try {
			int lo = possiblyGetRegVal(overrides, id);
			// Both halves must read; if either fails, the register is left out.
			int hi = possiblyGetRegVal(overrides, id+1);
			regs.add(new RegisterValue(name, id, 64, new int[] {lo,hi}));
		} catch (DTSLException e) {
		}
	}
	
	private void possiblyAddRegArray64(List<RegisterValue> regs, Map<Integer, Integer> overrides, String nameStem, int idBase, int start, int end) {
		int offset = 0;
		for (int i=start;i<end;++i) {
			// Stride of 2 per 64-bit register, so TRCACVR3 is at 0x106.
			possiblyAddOneReg64(regs, overrides, nameStem+i,idBase+(2*offset));
			++offset;
		}
	}

	private void populateWithRegsFromTarget(List<RegisterValue> regs, Map<Integer,Integer> overrides) {
		// Values come from the overrides where present, otherwise from the hardware.
		possiblyAddOneReg32(regs, overrides, "TRCPROCSELR", 0x2);
		possiblyAddOneReg32(regs, overrides, "TRCCONFIGR", 0x4);
		possiblyAddOneReg32(regs, overrides, "TRCAUXCTLR", 0x6);
		possiblyAddOneReg32(regs, overrides, "TRCEVENTCTL0R", 0x8);
		possiblyAddOneReg32(regs, overrides, "TRCEVENTCTL1R", 0x9);
		possiblyAddOneReg32(regs, overrides, "TRCSTALLCTLR", 0xB);
		possiblyAddOneReg32(regs, overrides, "TRCTSCTLR", 0xC);
		possiblyAddOneReg32(regs, overrides, "TRCSYNCPR", 0xD);
		possiblyAddOneReg32(regs, overrides, "TRCCCCTLR", 0xE);
		possiblyAddOneReg32(regs, overrides, "TRCBBCTLR", 0xF);
		possiblyAddOneReg32(regs, overrides, "TRCTRACEIDR", 0x10);
		possiblyAddOneReg32(regs, overrides, "TRCQCTLR", 0x11);
		
		possiblyAddOneReg32(regs, overrides, "TRCVICTLR", 0x20);
		possiblyAddOneReg32(regs, overrides, "TRCVIIECTLR", 0x21);
		possiblyAddOneReg32(regs, overrides, "TRCVISSCTLR", 0x22);
		possiblyAddOneReg32(regs, overrides, "TRCVIPCSSCTLR", 0x23);
		
		possiblyAddOneReg32(regs, overrides, "TRCVDCTLR", 0x28);
		possiblyAddOneReg32(regs, overrides, "TRCVDSACCTLR", 0x29);
		possiblyAddOneReg32(regs, overrides, "TRCVDARCCTLR", 0x2A);
		
		possiblyAddRegArray32(regs, overrides, "TRCSEQEVR", 0x40, 0, 3);
		possiblyAddOneReg32(regs, overrides, "TRCSEQRSTEVR", 0x46);
		possiblyAddOneReg32(regs, overrides, "TRCSEQSTR", 0x47);
		possiblyAddOneReg32(regs, overrides, "TRCEXTINSELR", 0x48);

		possiblyAddRegArray32(regs, overrides, "TRCCNTRLDVR", 0x50, 0, 4);
		possiblyAddRegArray32(regs, overrides, "TRCCNTCTLR", 0x54, 0, 4);
		possiblyAddRegArray32(regs, overrides, "TRCCNTVR", 0x58, 0, 4);
		possiblyAddRegArray32(regs, overrides, "TRCIDR", 0x60, 8,14);
		possiblyAddRegArray32(regs, overrides, "TRCIMSPEC", 0x70, 0, 8);
		possiblyAddRegArray32(regs, overrides, "TRCIDR", 0x78, 0, 8);
		
		// resolution for 2, not 0, given 0-1 are unused and reported as non-implemented.
		possiblyAddRegArray32(regs, overrides, "TRCRSCTLR", 0x82,2, 32);
		possiblyAddRegArray32(regs, overrides, "TRCSSCCR", 0xA0, 0, 8);
		possiblyAddRegArray32(regs, overrides, "TRCSSCSR", 0xA8, 0, 8);
		possiblyAddRegArray32(regs, overrides, "TRCSSPCICR", 0xB0, 0, 8);
		possiblyAddRegArray64(regs, overrides, "TRCACVR", 0x100, 0, 16);
		possiblyAddRegArray64(regs, overrides, "TRCACATR", 0x120, 0, 16);
		possiblyAddRegArray64(regs, overrides, "TRCDVCVR", 0x140, 0, 8);
		possiblyAddRegArray64(regs, overrides, "TRCDVCMR", 0x160, 0, 8);
		possiblyAddRegArray64(regs, overrides, "TRCCIDCVR", 0x180, 0, 8);
		possiblyAddRegArray64(regs, overrides, "TRCVMIDCVR", 0x190, 0, 8);
		possiblyAddRegArray32(regs, overrides, "TRCCIDCCTLR", 0x1A0, 0, 2);
		possiblyAddRegArray32(regs, overrides, "TRCVMIDCCTLR", 0x1A2, 0, 2);
		
		possiblyAddOneReg32(regs, overrides, "TRCAUTHSTATUS", 0x3EE);
	}
	
	private Map<Integer, Integer> getRegisterOverridesFromConfiguration() {
		Map<Integer, Integer> regValues = new HashMap<Integer, Integer>();
		Device.RegisterWriteSequence regWrites = new Device.RegisterWriteSequence();
		try {
			// Both preparations fill a throwaway sequence, so no hardware is written. Post-connect
			// runs first, so start-trace values for shared registers such as 32, 33 and 34 replace
			// it in the map.
			preparePostConnectRegisterWrites(regWrites);
			prepareStartTraceRegisterWrites(regWrites);
		} catch (DTSLException e) {
			// Eat the exception and use regValues anyway.
		}
		// If validation throws, only the writes added before the throw are reported, with hardware
		// values for the rest. An odd stream ID with data trace throws before the first add, so
		// nothing is overridden.
		for (Tuple<Integer, Integer> w : regWrites.getRegisterValues()) {
			// A later write to the same register replaces an earlier one.
			regValues.put(w.ta, w.tb);
		}
		return regValues;
	}

	public void setCycleCountThreshold(int threshold) {
		// No range check here; setGeneralConfig raises the value to the hardware minimum.
		cycleCountThreshold = threshold;
	}
}
