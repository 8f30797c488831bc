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
		trcidr0 = readRegister(ETMv4Registers.TRCIDR0);
		trcidr1 = readRegister(ETMv4Registers.TRCIDR1);
		trcidr2 = readRegister(ETMv4Registers.TRCIDR2);
		trcidr8 = readRegister(ETMv4Registers.TRCIDR8);
		trcidr9 = readRegister(ETMv4Registers.TRCIDR9);
		trcidr10 = readRegister(ETMv4Registers.TRCIDR10);
		trcidr11 = readRegister(ETMv4Registers.TRCIDR11);
		trcidr12 = readRegister(ETMv4Registers.TRCIDR12);
		trcidr13 = readRegister(ETMv4Registers.TRCIDR13);
		trcauthstatus = readRegister(ETMv4Registers.TRCAUTHSTATUS);
		if (getSnapshotMode()) {
			// See what we can extract from the current configuration
			// (e.g. for post-mortem)
			configureFromRegisters();
		}
		else {
			// Use the fields we expect to have (more could be added here)
			trcidr3 = readRegister(ETMv4Registers.TRCIDR3);
			// trcidr3 to trcidr5 are read only in live mode, and must be read before the resource
			// limits and initial writes below. In snapshot mode they keep whatever they held, and
			// the capability queries that use them see those values.
			trcidr4 = readRegister(ETMv4Registers.TRCIDR4);
			trcidr5 = readRegister(ETMv4Registers.TRCIDR5);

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
		seq.add(ETMv4Registers.TRCTRACEIDR, streamID);

		// Checked again here because setCycleAccurate only checks support while connected.
		if (wantCycleAccurate && !hasCycleAccurate())
			throw new DTSLException(Messages.CYCLE_ACCURATE_NOT_SUPPORTED
					.format(getName()));

		// Same as above for data trace: setDataTraceEnabled only checks while connected.
		if (enableDataTrace && !hasDataTrace())
			throw new DTSLException(Messages.DATA_TRACE_NOT_SUPPORTED
					.format(getName()));

		if ((trcidr3 & ETMv4Registers.STALLCTL) != 0) {
			// Stall control is implemented: disable stalling
			seq.add(ETMv4Registers.TRCSTALLCTLR, 0);
		}

		// Synchronization period
		seq.add(ETMv4Registers.TRCSYNCPR, 0xb);

		// Auxiliary control
		seq.add(ETMv4Registers.TRCAUXCTLR, 0);

		// External input selection
		seq.add(ETMv4Registers.TRCEXTINSELR, 0);

		// ViewInst control
		seq.add(ETMv4Registers.TRCVICTLR, 0x201);
		
		// Registers 33 and 34 are only written here when comparator pairs exist. enableRanges and
		// enableStartStops write them without that condition.
		if (getNumAddressComparatorPairs() != 0) {
			// No view inst address comparators (yet)
			seq.add(ETMv4Registers.TRCVIIECTLR, 0);
	
			// No view inst start/stop (yet)
			seq.add(ETMv4Registers.TRCVISSCTLR, 0);
		}

		// No processor comparators (yet)
		if (getNumProcessorComparatorInputs() != 0) {
			seq.add(ETMv4Registers.TRCVIPCSSCTLR, 0);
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
		int oslsrVal = readRegister(ETMv4Registers.TRCOSLSR);
		// Bit 1 is only trusted when bit 3 reports the OS lock as implemented.
		if ((oslsrVal & ETMv4Registers.PRESENT) != 0) {
			// OS Lock can be supported
			if ((oslsrVal & ETMv4Registers.LOCKED) != 0)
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
			writeRegister(ETMv4Registers.TRCOSLAR, 0);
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
		setStreamID(readRegister(ETMv4Registers.TRCTRACEIDR));
		int configr = readRegister(ETMv4Registers.TRCCONFIGR);	
		// Data trace counts as enabled when either the value bit or the address bit is set.
		wantCycleAccurate = (configr & ETMv4Registers.CCI) != 0;
		enableVirtualization = (configr & ETMv4Registers.VMID) != 0;
		enableContext = (configr & ETMv4Registers.CID) != 0;
		enableDataValueTrace = (configr & ETMv4Registers.DV) != 0;
		enableDataAddrTrace = (configr & ETMv4Registers.DA) != 0;
		enableDataTrace = enableDataValueTrace || enableDataAddrTrace;
		m_timestampingEnabled = (configr & ETMv4Registers.TS) != 0;
		
		// Start/stop points, ranges, triggers and the cycle count threshold
		// are not restored from the registers.
	}

	private boolean isIdle() throws DTSLException {
		// Read the Trace Status Register...
		int stat = readRegister(ETMv4Registers.TRCSTATR);
		if ((stat & ETMv4Registers.IDLE) != 0)
			return true;
		return false;
	}

	private void enterProgrammingMode() throws DTSLException {
		// Disable the trace unit
		rmwRegister(ETMv4Registers.TRCPRGCTLR, ETMv4Registers.EN, 0);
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
		rmwRegister(ETMv4Registers.TRCPRGCTLR, ETMv4Registers.EN, 1);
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
			seq.add(ETMv4Registers.TRCEVENTCTL0R, 0x2 + m_triggerResource);
			seq.add(ETMv4Registers.TRCEVENTCTL1R, 0x811);
		}
		else {
		// Default values for control/selection resources.
			seq.add(ETMv4Registers.TRCEVENTCTL0R, 0);
			seq.add(ETMv4Registers.TRCEVENTCTL1R, 0x0);
		}
		
		int comparatorBits = 0;
		// One bit per comparator offset. The selector's 16-bit field keeps only offsets 0 to 15.
		for (int id : triggerComparatorIDs) {
			int comparatorId = m_Triggers.getOffset(id);
			comparatorBits = comparatorBits | (1 << comparatorId);
			// Each comparator uses two register IDs, hence the stride of 2. Offset 3 uses 262/263
			// for the value and 294/295 for the access type.
			addReg64(seq, ETMv4Registers.TRCACVR0 + (comparatorId * 2), m_Triggers.getAddress(id));
			// We don't support context-aware setting now.
			addReg64(seq, ETMv4Registers.TRCACATR0 + (comparatorId * 2), 0);
		}

		// Selection register (after comparator values...)
		seq.add(ETMv4Registers.TRCRSCTLR_BASE + m_triggerResource, 
				// Resource group: single address comparators
				makeField(ETMv4Registers.SINGLE_ADDRESS_COMPARATOR, ETMv4Registers.GROUP_MASK, ETMv4Registers.GROUP_SHIFT) |
				// Selected comparators
				makeField(comparatorBits, ETMv4Registers.SELECT_MASK, ETMv4Registers.SELECT_SHIFT));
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
			addReg64(seq, ETMv4Registers.TRCACVR0 + (comparatorId * 2), m_Starts.getAddress(id));
			// We don't support context-aware setting now.
			addReg64(seq, ETMv4Registers.TRCACATR0 + (comparatorId * 2), 0);
		}
		for (int id : stopComparatorIDs) {
			int comparatorId = m_Stops.getOffset(id);
			stopComparatorBits = stopComparatorBits | (1 << comparatorId);
			addReg64(seq, ETMv4Registers.TRCACVR0 + (comparatorId * 2), m_Stops.getAddress(id));
			// We don't support context-aware setting now.
			addReg64(seq, ETMv4Registers.TRCACATR0 + (comparatorId * 2), 0);
		}

		// The start/stop logic begins in the started state unless
		// start or stop points are in use.
		boolean isUsingStartStop = !startComparatorIDs.isEmpty() || !stopComparatorIDs.isEmpty();
		// Writes 0x201 when there are no start or stop points and 0x1 otherwise. The no-points
		// value is the same one postConnect writes.
		seq.add(ETMv4Registers.TRCVICTLR, (isUsingStartStop ? 0x0 : ETMv4Registers.SSSTATUS) | 0x1);
		// Start comparators go in the low 16 bits and stop comparators in the high 16. Start
		// offset 1 with stop offset 2 gives 0x40002.
		seq.add(ETMv4Registers.TRCVISSCTLR, startComparatorBits | (stopComparatorBits << 16));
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
			addReg64(seq, ETMv4Registers.TRCACVR0 + (startComparatorId * 2), m_Ranges.getAddressStart(id));
			// We don't support context-aware setting now.
			addReg64(seq, ETMv4Registers.TRCACATR0 + (startComparatorId * 2), 0);
			addReg64(seq, ETMv4Registers.TRCACVR0 + (endComparatorId * 2), m_Ranges.getAddressEnd(id));
			// We don't support context-aware setting now.
			addReg64(seq, ETMv4Registers.TRCACATR0 + (endComparatorId * 2), 0);
		}

		seq.add(ETMv4Registers.TRCVIIECTLR, comparatorPairBits);
	}
	
	private void configureViewData(Device.RegisterWriteSequence seq) throws DTSLException
	{
		// No view data filtering
		seq.add(ETMv4Registers.TRCVDSACCTLR, 0);
		seq.add(ETMv4Registers.TRCVDARCCTLR, 0);
	}
	
	private void setGeneralConfig(Device.RegisterWriteSequence seq) throws DTSLException
	{
		int configr = 0;
		
		if (wantCycleAccurate) {
			// The threshold written is never below the minimum in trcidr3 bits 0 to 11. A minimum
			// of 20 with a threshold of 4 writes 20.
			configr |= ETMv4Registers.CCI;
			// Threshold is at least TRCIDR3.CCITMIN
			seq.add(ETMv4Registers.TRCCCCTLR, Math.max(extractField(trcidr3, 0xfff, 0),
					cycleCountThreshold));
		}
		
		if (enableVirtualization)
			configr |= ETMv4Registers.VMID;
		if (enableContext)
			configr |= ETMv4Registers.CID;
		
		if (enableDataTrace) {
			
			// Bits 1 and 2 are set for any data trace, on top of the value and address bits.
			configr |= ETMv4Registers.INSTP0_LS;
	
			if (enableDataValueTrace)
				configr |= ETMv4Registers.DV;
			if (enableDataAddrTrace)
				configr |= ETMv4Registers.DA;
			
			// ViewData enabled
			seq.add(ETMv4Registers.TRCVDCTLR, 0x1);
		} else {
			// ViewData disabled
			seq.add(ETMv4Registers.TRCVDCTLR, 0);
		}
		
		if (m_timestampingEnabled) {
			configr |= ETMv4Registers.TS;
			
			// Timestamp event is set up in setTimestampEvents
			seq.add(ETMv4Registers.TRCTSCTLR, 0);
		}
		// All other functionality disabled by default at present...
		seq.add(ETMv4Registers.TRCCONFIGR, configr);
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
		return extractField(trcidr1,ETMv4Registers.MAJOR_VERSION_MASK,ETMv4Registers.MAJOR_VERSION_SHIFT);
	}
	
	@Override
	public int getMinorVersion() {
		return extractField(trcidr1,ETMv4Registers.MINOR_VERSION_MASK,ETMv4Registers.MINOR_VERSION_SHIFT);
	}

	/**
	 * Each pair holds two single comparators, so 4 pairs allow 8 allocations in m_comparators.
	 */
	private int getNumAddressComparatorPairs() {
		return extractField(trcidr4,ETMv4Registers.NUMACPAIRS_MASK,ETMv4Registers.NUMACPAIRS_SHIFT);
	}
	
	private int getNumProcessorComparatorInputs() {
		return extractField(trcidr4,ETMv4Registers.NUMPC_MASK,ETMv4Registers.NUMPC_SHIFT);
	}
	
	private int getNumResourceSelectionPairs() {
		// The field plus one, except that a reading of 0 on minor version 3 or later means no
		// pairs. A field of 7 gives 8 pairs.
		int numrspair = extractField(trcidr4,ETMv4Registers.NUMRSPAIR_MASK,ETMv4Registers.NUMRSPAIR_SHIFT);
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
		if ((trcidr0 & ETMv4Registers.TRCCCI) != 0)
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
		if (extractField(trcidr0, ETMv4Registers.TSSIZE_MASK, ETMv4Registers.TSSIZE_SHIFT) == 0x8) {
			return IARMCoreTraceSource.TimestampSize.BITS_64;
		}
		else {
			return IARMCoreTraceSource.TimestampSize.BITS_48;
		}
	}
	
	public boolean hasTimestamping() {
		if (extractField(trcidr0, ETMv4Registers.TSSIZE_MASK, ETMv4Registers.TSSIZE_SHIFT) == 0) {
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
						ETMv4Registers.TRCRSCTLR_BASE + m_timestampResource,
						ETMv4Registers.createResourceSelector(0, 0, ETMv4Registers.COUNTER_COMPARITOR,
								1 << m_timestampEventCounter));

				// Also, use the resource selector to set the trace unit timestamping event.
				// THIS closes the counter-timestamping connection, such that when the counter TIMES OUT
				// instances of the 'timestamp' packet are generated
				//
				// CAREFUL -- some cores use resources to track context management.
				int counterEvent = ETMv4Registers.createEvent(0, m_timestampResource + 2);
				etmConfig.add(ETMv4Registers.TRCTSCTLR,	counterEvent);
			}
			else {
				// Set timestamp event to always false
				etmConfig.add(ETMv4Registers.TRCTSCTLR, ETMv4Registers.EVENT_NEVER);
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
					etmConfig.add(ETMv4Registers.TRCCNTCTLR_BASE + counterId,
							ETMv4Registers.COUNTER_SELF_RELOAD | ctr.enableEvent);
					etmConfig.add(ETMv4Registers.TRCCNTVR_BASE + counterId, ctr.reloadValue);
				}
				etmConfig.add(ETMv4Registers.TRCCNTRLDVR_BASE + counterId, ctr.reloadValue);
			}
		}

		for (int counterId : m_counters.getUnusedSet()) {
			// If this is counter 0, and this TRCIDR5 says it's special spot, just set reload to 0
			if (counterId != 0 || !hasReducedFunctionCounter()) {
				etmConfig.add(ETMv4Registers.TRCCNTCTLR_BASE + counterId, 0);
				etmConfig.add(ETMv4Registers.TRCCNTVR_BASE + counterId, 0);
			}
			// Unused counters are zeroed, so no earlier counter setup stays in the registers.
			etmConfig.add(ETMv4Registers.TRCCNTRLDVR_BASE + counterId, 0);
		}
	}

	public boolean hasReducedFunctionCounter() {
		// Is it a reduced-function counter
		if (((trcidr5 >> ETMv4Registers.REDFUNCNTR_SHIFT) & ETMv4Registers.REDFUNCNTR_MASK) != 0)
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
		int numCounters = (trcidr5 >>> ETMv4Registers.MAX_COUNTER_SHIFT) & 0x7;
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
		if (extractField(trcidr2, ETMv4Registers.VMIDSIZE_MASK, ETMv4Registers.VMIDSIZE_SHIFT) != 0)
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
		if ((trcauthstatus & ETMv4Registers.NSNID_MASK) != 0)
			return true;

		return false;
	}

	public boolean hasContextIDs() {
		// TRCIDR2.CIDSIZE > 0 indicates we have context IDs
		if (extractField(trcidr2, ETMv4Registers.CIDSIZE_MASK, ETMv4Registers.CIDSIZE_SHIFT) != 0)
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
		if ((trcidr0 & ETMv4Registers.COMMOPT) != 0)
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
		if (extractField(trcidr0, ETMv4Registers.TRCDATA_MASK, ETMv4Registers.TRCDATA_SHIFT) != 0)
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
		return extractField(trcidr2, ETMv4Registers.DVSIZE_MASK, ETMv4Registers.DVSIZE_SHIFT);
	}

	public int getDataAddressSize() {
		return extractField(trcidr2, ETMv4Registers.DASIZE_MASK, ETMv4Registers.DASIZE_SHIFT);
	}

	public int getInstructionAddressSize() {
		return extractField(trcidr2, ETMv4Registers.IASIZE_MASK, ETMv4Registers.IASIZE_SHIFT);
	}

	public int getVMIDSize() {
		return extractField(trcidr2, ETMv4Registers.VMIDSIZE_MASK, ETMv4Registers.VMIDSIZE_SHIFT);
	}

	public boolean WFxAreBranches() {
		// Only valid from version 4.3
		if (getMinorVersion() < 3)
			return false;
		// Check bit 31 of TRCIDR2
		if ((trcidr2 & ETMv4Registers.WFXMODE) != 0)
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
		possiblyAddOneReg32(regs, overrides, "TRCPROCSELR", ETMv4Registers.TRCPROCSELR);
		possiblyAddOneReg32(regs, overrides, "TRCCONFIGR", ETMv4Registers.TRCCONFIGR);
		possiblyAddOneReg32(regs, overrides, "TRCAUXCTLR", ETMv4Registers.TRCAUXCTLR);
		possiblyAddOneReg32(regs, overrides, "TRCEVENTCTL0R", ETMv4Registers.TRCEVENTCTL0R);
		possiblyAddOneReg32(regs, overrides, "TRCEVENTCTL1R", ETMv4Registers.TRCEVENTCTL1R);
		possiblyAddOneReg32(regs, overrides, "TRCSTALLCTLR", ETMv4Registers.TRCSTALLCTLR);
		possiblyAddOneReg32(regs, overrides, "TRCTSCTLR", ETMv4Registers.TRCTSCTLR);
		possiblyAddOneReg32(regs, overrides, "TRCSYNCPR", ETMv4Registers.TRCSYNCPR);
		possiblyAddOneReg32(regs, overrides, "TRCCCCTLR", ETMv4Registers.TRCCCCTLR);
		possiblyAddOneReg32(regs, overrides, "TRCBBCTLR", ETMv4Registers.TRCBBCTLR);
		possiblyAddOneReg32(regs, overrides, "TRCTRACEIDR", ETMv4Registers.TRCTRACEIDR);
		possiblyAddOneReg32(regs, overrides, "TRCQCTLR", ETMv4Registers.TRCQCTLR);
		
		possiblyAddOneReg32(regs, overrides, "TRCVICTLR", ETMv4Registers.TRCVICTLR);
		possiblyAddOneReg32(regs, overrides, "TRCVIIECTLR", ETMv4Registers.TRCVIIECTLR);
		possiblyAddOneReg32(regs, overrides, "TRCVISSCTLR", ETMv4Registers.TRCVISSCTLR);
		possiblyAddOneReg32(regs, overrides, "TRCVIPCSSCTLR", ETMv4Registers.TRCVIPCSSCTLR);
		
		possiblyAddOneReg32(regs, overrides, "TRCVDCTLR", ETMv4Registers.TRCVDCTLR);
		possiblyAddOneReg32(regs, overrides, "TRCVDSACCTLR", ETMv4Registers.TRCVDSACCTLR);
		possiblyAddOneReg32(regs, overrides, "TRCVDARCCTLR", ETMv4Registers.TRCVDARCCTLR);
		
		possiblyAddRegArray32(regs, overrides, "TRCSEQEVR", ETMv4Registers.TRCSEQEVR_BASE, 0, 3);
		possiblyAddOneReg32(regs, overrides, "TRCSEQRSTEVR", ETMv4Registers.TRCSEQRSTEVR);
		possiblyAddOneReg32(regs, overrides, "TRCSEQSTR", ETMv4Registers.TRCSEQSTR);
		possiblyAddOneReg32(regs, overrides, "TRCEXTINSELR", ETMv4Registers.TRCEXTINSELR);

		possiblyAddRegArray32(regs, overrides, "TRCCNTRLDVR", ETMv4Registers.TRCCNTRLDVR_BASE, 0, 4);
		possiblyAddRegArray32(regs, overrides, "TRCCNTCTLR", ETMv4Registers.TRCCNTCTLR_BASE, 0, 4);
		possiblyAddRegArray32(regs, overrides, "TRCCNTVR", ETMv4Registers.TRCCNTVR_BASE, 0, 4);
		possiblyAddRegArray32(regs, overrides, "TRCIDR", ETMv4Registers.TRCIDR8, 8,14);
		possiblyAddRegArray32(regs, overrides, "TRCIMSPEC", ETMv4Registers.TRCIMSPEC_BASE, 0, 8);
		possiblyAddRegArray32(regs, overrides, "TRCIDR", ETMv4Registers.TRCIDR0, 0, 8);
		
		// resolution for 2, not 0, given 0-1 are unused and reported as non-implemented.
		possiblyAddRegArray32(regs, overrides, "TRCRSCTLR", ETMv4Registers.TRCRSCTLR_BASE,2, 32);
		possiblyAddRegArray32(regs, overrides, "TRCSSCCR", ETMv4Registers.TRCSSCCR_BASE, 0, 8);
		possiblyAddRegArray32(regs, overrides, "TRCSSCSR", ETMv4Registers.TRCSSCSR_BASE, 0, 8);
		possiblyAddRegArray32(regs, overrides, "TRCSSPCICR", ETMv4Registers.TRCSSPCICR_BASE, 0, 8);
		possiblyAddRegArray64(regs, overrides, "TRCACVR", ETMv4Registers.TRCACVR0, 0, 16);
		possiblyAddRegArray64(regs, overrides, "TRCACATR", ETMv4Registers.TRCACATR0, 0, 16);
		possiblyAddRegArray64(regs, overrides, "TRCDVCVR", ETMv4Registers.TRCDVCVR_BASE, 0, 8);
		possiblyAddRegArray64(regs, overrides, "TRCDVCMR", ETMv4Registers.TRCDVCMR_BASE, 0, 8);
		possiblyAddRegArray64(regs, overrides, "TRCCIDCVR", ETMv4Registers.TRCCIDCVR_BASE, 0, 8);
		possiblyAddRegArray64(regs, overrides, "TRCVMIDCVR", ETMv4Registers.TRCVMIDCVR_BASE, 0, 8);
		possiblyAddRegArray32(regs, overrides, "TRCCIDCCTLR", ETMv4Registers.TRCCIDCCTLR0, 0, 2);
		possiblyAddRegArray32(regs, overrides, "TRCVMIDCCTLR", ETMv4Registers.TRCVMIDCCTLR0, 0, 2);
		
		possiblyAddOneReg32(regs, overrides, "TRCAUTHSTATUS", ETMv4Registers.TRCAUTHSTATUS);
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
