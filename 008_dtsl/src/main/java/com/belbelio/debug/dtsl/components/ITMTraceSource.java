package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IITMTraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * ITM hardware trace source.
 * Register ids used: 896 TER, 904 TTR, 928 CR, 932 SCR.
 */

public class ITMTraceSource extends ConnectableTraceSource implements IITMTraceSource {
	private static Log s_log = LogFactory.getLog(ITMTraceSource.class);

	/**
	 * When true, the target programs the ITM. Connect then only reads CR, and trace start only
	 * forces a SYNC packet instead of writing the cached registers.
	 */
	private boolean targetDoesAllSetup;
	private long itmChannelMask;
	/**
	 * Each Modified flag marks a cached value not yet written to hardware. Setters raise it and
	 * the write paths clear it.
	 */
	private boolean itmChannelMaskModified;
	private int ctrlRegCache;
	private boolean ctrlRegCacheModified;
	private int syncRegCache;
	private boolean syncRegCacheModified;
	private final int DEFAULT_SYNC_COUNT = 1024;

	/**
	 * 
	 * @param configuration
	 *            The configuration in which the device group exists.
	 * @param deviceNo
	 *            The index of the device in the chain/group.
	 * @param atbStreamID
	 *            The stream ID associated with the trace source.
	 * @param name
	 *            A name to allow the component to be identified in API calls and
	 *            user interfaces.
	 * @throws DTSLException
	 *             Generated if the stream ID was invalid.
	 */
	public ITMTraceSource(IConfiguration configuration, int deviceNo, int atbStreamID, String name) throws DTSLException {
		super(configuration, deviceNo, atbStreamID, name, ITraceSource.TraceSourceEncodingType.ITM, Messages.ITM_DISPLAY_NAME.format().getLocalisedValue());
		// Only stream IDs 1 to 111 are accepted here. All caches start marked modified, so a later
		// switch to host setup writes every register.
		if (atbStreamID > 0 && atbStreamID < 112) {

			targetDoesAllSetup = true;
			ctrlRegCache = 0;
			ctrlRegCacheModified = true;
			// The int literal is -1, sign-extended into the long. The (int) cast on write still
			// gives 0xFFFFFFFF.
			itmChannelMask = 0xffffffff;
			itmChannelMaskModified = true;
			syncRegCache = DEFAULT_SYNC_COUNT;
			syncRegCacheModified = true;

			setStreamID(atbStreamID);
			setTSPrescale(0);

			setEnableDWT(true);
			setEnableSYNC(true);
			setEnableTimestamps(true);

		} else {
			throw new DTSLException(Messages.INVALID_TRACE_STREAM_ID.format(atbStreamID));
		}
	}

	/**
	 * 
	 * @param configuration
	 *            The configuration in which the device group exists
	 * @param deviceNo
	 *            The index of the device in the chain/group.
	 * @param atbStreamID
	 *            The stream ID associated with the trace source.
	 * @param name
	 *            A name to allow the component to be identified in API calls and
	 *            user interfaces.
	 * @param TSPrescale
	 *            Global timestamp prescaler
	 * @param DWTEn
	 *            Non-zero to enable DWT trace
	 * @param SYNCEn
	 *            Whether sync packets are generated or not
	 * @param TSSEn
	 *            Whether timestamps are generated or not
	 * @param channelMask
	 *            Port enables mask
	 * @throws DTSLException
	 *             Generated if the component cannot be created.
	 */
	public ITMTraceSource(IConfiguration configuration, int deviceNo, int atbStreamID, String name, int TSPrescale,
			int DWTEn, int SYNCEn, int TSSEn, long channelMask) throws DTSLException {
		super(configuration, deviceNo, atbStreamID, name, ITraceSource.TraceSourceEncodingType.ITM,
				Messages.ITM_DISPLAY_NAME.format().getLocalisedValue());

		// Host-setup variant. Unlike the other constructor it does no stream ID range check.
		targetDoesAllSetup = false;
		ctrlRegCache = 0;
		setStreamID(atbStreamID);
		setTSPrescale(TSPrescale);
		setEnableDWT(DWTEn != 0);
		setEnableSYNC(SYNCEn != 0);
		setEnableTimestamps(TSSEn != 0);
		setPortEnables(channelMask);
		setSyncCount(DEFAULT_SYNC_COUNT);
	}

	/**
	 * Sets the trace source ID and updates the value cached in the CTRL register.
	 * 
	 * @param streamID
	 *            The new trace source ID.
	 */
	@Override
	public void setStreamID(int streamID) {
		super.setStreamID(streamID);

		// The stream ID occupies CR bits 16 to 22, and higher bits are dropped. Example: ID 0x12
		// gives 0x120000, and ID 0x85 keeps only 0x05.
		ctrlRegCache &= ~ITMRegisters.CONTROL_REGISTER_TraceID_MASK;
		ctrlRegCache |= ((streamID << ITMRegisters.CONTROL_REGISTER_TraceID_SHIFT) & ITMRegisters.CONTROL_REGISTER_TraceID_MASK);
		ctrlRegCacheModified = true;
	}

	/**
	 * Sets whether the trace source is enabled or disabled and updates the cached
	 * value of the CTRL register.
	 * 
	 * @param enable
	 *            Whether the trace source is enabled or disabled.
	 */
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		setITMEnable(enable);
	}

	public void setIsSetupByTarget(boolean state) {

		// Moving from target setup to host setup marks every cache dirty, so the next sync
		// overwrites the target's configuration.
		if (state == false && targetDoesAllSetup == true) {
			itmChannelMaskModified = true;
			ctrlRegCacheModified = true;
			syncRegCacheModified = true;
		}

		targetDoesAllSetup = state;
	}

	public boolean getIsSetupByTarget() {
		return targetDoesAllSetup;
	}

	/**
	 * Sets whether the hardware should generate timestamps and updates the value
	 * cached in the CTRL register.
	 * 
	 * @param state
	 *            True if enabled.
	 */
	public void setEnableTimestamps(boolean state) {
		if (state) {
			ctrlRegCache |= ITMRegisters.CONTROL_REGISTER_TSSEn;
		} else {
			ctrlRegCache &= ~ITMRegisters.CONTROL_REGISTER_TSSEn;
		}

		ctrlRegCacheModified = true;
	}

	/**
	 * Sets timestamp prescale and updates the value cached in the CTRL register.
	 * 
	 * @param psValue
	 *            The value to set in the prescale field.
	 */
	public void setTSPrescale(int psValue) {
		// Prescale is a 2-bit field at bits 8 and 9. Example: 3 gives 0x300, and 4 gives 0.
		ctrlRegCache &= ~ITMRegisters.CONTROL_REGISTER_TSPrescale_MASK;
		ctrlRegCache |= ((psValue << ITMRegisters.CONTROL_REGISTER_TSPrescale_SHIFT) & ITMRegisters.CONTROL_REGISTER_TSPrescale_MASK);

		ctrlRegCacheModified = true;
	}

	/**
	 * Controls whether the hardware block is enabled and updates the value cached
	 * in the CTRL register.
	 * 
	 * @param state
	 *            True if enabled.
	 */
	private void setITMEnable(boolean state) {
		if (state) {
			ctrlRegCache |= ITMRegisters.CONTROL_REGISTER_ITMEn;
		} else {
			ctrlRegCache &= ~ITMRegisters.CONTROL_REGISTER_ITMEn;
		}

		ctrlRegCacheModified = true;
	}

	/**
	 * Sets the sync packet count and updates the value cached in the SCR register.
	 * 
	 * @param syncValue
	 *            The sync packet count.
	 */
	public void setSyncCount(int syncValue) {
		// Keeps the low 12 bits. 1024 fits, while 4096 becomes 0.
		syncRegCache = syncValue & ITMRegisters.SYNC_CONTROL_REGISTER_SYNC_MASK;
		syncRegCacheModified = true;
	}

	/**
	 * Sets whether the hardware should generate DWT trace information and updates
	 * the value cached in the CTRL register.
	 * 
	 * @param state
	 *            True if enabled.
	 */
	public void setEnableDWT(boolean state) {
		if (state) {
			ctrlRegCache |= ITMRegisters.CONTROL_REGISTER_DWTEn;
		} else {
			ctrlRegCache &= ~ITMRegisters.CONTROL_REGISTER_DWTEn;
		}

		ctrlRegCacheModified = true;
	}

	/**
	 * Sets the stimulus port enable mask and updates the value cached in the TER
	 * register.
	 * 
	 * @param channelMask
	 *            The stimulus port enable mask.
	 */
	public void setPortEnables(long channelMask) {
		itmChannelMask = channelMask;
		itmChannelMaskModified = true;
	}

	/**
	 * Sets whether the hardware should generate synchronisation trace information
	 * and updates the value cached in the CTRL register.
	 * 
	 * @param state
	 *            True if enabled.
	 */
	public void setEnableSYNC(boolean state) {
		if (state) {
			ctrlRegCache |= ITMRegisters.CONTROL_REGISTER_SYNCEn;
		} else {
			ctrlRegCache &= ~ITMRegisters.CONTROL_REGISTER_SYNCEn;
		}

		ctrlRegCacheModified = true;
	}

	/**
	 * Adds writes of the cached TER and SCR values, for those modified since the
	 * last synchronisation, to the given sequence.
	 * 
	 * @param seq
	 *            The register write sequence to add to.
	 */
	protected void getWriteRegisterSeq(Device.RegisterWriteSequence seq) {

		if (itmChannelMaskModified) {
			// Keeps only the low 32 bits of the mask.
			seq.add(ITMRegisters.TRACE_ENABLE_REGISTER, (int) itmChannelMask);
			itmChannelMaskModified = false;
		}

		if (syncRegCacheModified) {
			seq.add(ITMRegisters.SYNC_CONTROL_REGISTER, syncRegCache);
			syncRegCacheModified = false;
		}
	}

	/**
	 * Writes the modified cache values of the control registers into their
	 * hardware locations.
	 */
	protected void syncRegisterValues() throws DTSLException {

		Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();

		// Disable the ITM while the other registers are written, then write the full CR

		if (isEnabled()) {
			// CR is written with bit 0 clear first so the ITM is off while TER and SCR change.
			// Then the full CR is written, even if it was not modified.
			seq.add(ITMRegisters.CONTROL_REGISTER, ctrlRegCache & ~ITMRegisters.CONTROL_REGISTER_ITMEn);
			getWriteRegisterSeq(seq);
			seq.add(ITMRegisters.CONTROL_REGISTER, ctrlRegCache);
			ctrlRegCacheModified = false;
		} else {

			// When disabled only CR is written. TER and SCR stay pending until a sync happens
			// while enabled.
			if (ctrlRegCacheModified) {
				seq.add(ITMRegisters.CONTROL_REGISTER, ctrlRegCache);
				ctrlRegCacheModified = false;
			}
		}

		writeRegisterSequence(seq);
	}

	protected void forceSYNCPacket() throws DTSLException {

		// The cache is replaced by the hardware CR value. Enable is then written cleared and then
		// set.
		ctrlRegCache = readRegister(ITMRegisters.CONTROL_REGISTER);
		Device.RegisterWriteSequence seq = new Device.RegisterWriteSequence();
		seq.add(ITMRegisters.CONTROL_REGISTER, ctrlRegCache & ~ITMRegisters.CONTROL_REGISTER_ITMEn);
		seq.add(ITMRegisters.CONTROL_REGISTER, ctrlRegCache | ITMRegisters.CONTROL_REGISTER_ITMEn);
		writeRegisterSequence(seq);
	}

	@Override
	public void postConnect() throws DTSLException {
		super.postConnect();

		if (getSnapshotMode()) {

			// In snapshot mode nothing is written, and the stream ID is taken from CR bits 16 to
			// 22.
			ctrlRegCache = readRegister(ITMRegisters.CONTROL_REGISTER);
			int itmATBID = (ctrlRegCache & ITMRegisters.CONTROL_REGISTER_TraceID_MASK) >> ITMRegisters.CONTROL_REGISTER_TraceID_SHIFT;
			setStreamID(itmATBID);

		} else {

			// With target setup nothing is written. A stream ID that differs from the configured
			// one only logs a warning.
			if (targetDoesAllSetup && isEnabled()) {
				ctrlRegCache = readRegister(ITMRegisters.CONTROL_REGISTER);
				int itmATBID = (ctrlRegCache & ITMRegisters.CONTROL_REGISTER_TraceID_MASK) >> ITMRegisters.CONTROL_REGISTER_TraceID_SHIFT;
				int configuredStreamID = getStreamID();
				if (itmATBID != configuredStreamID) {
					s_log.warn(Messages.MISMATCH_ITMSTREAM_ID.format(itmATBID, configuredStreamID));
				}
			} else {
				syncRegisterValues();
			}
		}
	}

	/**
	 * For the second phase of trace start configuration, writes the modified cache
	 * values of the control registers into their hardware locations
	 * 
	 * @param traceCapture
	 *            The trace capture device that will be receiving trace data from
	 *            the Source Component.
	 */
	@Override
	public void preTraceStart(ITraceCapture traceCapture) throws DTSLException {
		if (!getSnapshotMode()) {
			// For host setup, this writes when the source is disabled and traceStart writes when
			// it is enabled, so only one of them writes.
			if (targetDoesAllSetup == false && isEnabled() == false) {
				syncRegisterValues();
			}
		}
	}

	/**
	 * Writes the modified cache values of the control registers into their hardware
	 * locations
	 * 
	 * @param traceCapture
	 *            The trace capture device that will be receiving trace data from
	 *            the Source Component.
	 */
	@Override
	public void traceStart(ITraceCapture traceCapture) throws DTSLException {

		if (!getSnapshotMode()) {
			if (targetDoesAllSetup == false && isEnabled()) {
				syncRegisterValues();
			} else if (isEnabled()) {
				// Target has done the setup: force a SYNC packet
				forceSYNCPacket();
			}
		}
	}

	/**
	 * Returns the register values for the current configuration, read from the
	 * target when the target does the setup, otherwise mostly from the cache.
	 * 
	 * @return List containing register information
	 */
	@Override
	public List<RegisterValue> getRegistersForCurrentConfiguration() {

		List<RegisterValue> regs = new ArrayList<RegisterValue>();

		if (getIsSetupByTarget()) {
			getRegisterValueFromTarget(regs, "TER", ITMRegisters.TRACE_ENABLE_REGISTER);
			getRegisterValueFromTarget(regs, "TTR", ITMRegisters.TRACE_TRIGGER_REGISTER);
			getRegisterValueFromTarget(regs, "CR", ITMRegisters.CONTROL_REGISTER);
			getRegisterValueFromTarget(regs, "SCR", ITMRegisters.SYNC_CONTROL_REGISTER);
		} else {

			// The long mask is narrowed back to its low 32 bits.
			regs.add(new RegisterValue("TER", ITMRegisters.TRACE_ENABLE_REGISTER, 32,
					new int[] { (int) (itmChannelMask & 0xFFFFFFFFL) }));

			// TTR is never cached, so it is always read from the target.
			getRegisterValueFromTarget(regs, "TTR", ITMRegisters.TRACE_TRIGGER_REGISTER);

			regs.add(new RegisterValue("CR", ITMRegisters.CONTROL_REGISTER, 32, new int[] { ctrlRegCache }));

			regs.add(new RegisterValue("SCR", ITMRegisters.SYNC_CONTROL_REGISTER, 32, new int[] { syncRegCache }));
		}

		return regs;
	}

	/**
	 * Returns the register values read from the target for the snapshot
	 * 
	 * @return List containing register information
	 */
	@Override
	public List<RegisterValue> getRegistersForSnapshot() {

		List<RegisterValue> regs = new ArrayList<RegisterValue>();

		getRegisterValueFromTarget(regs, "TER", ITMRegisters.TRACE_ENABLE_REGISTER);
		getRegisterValueFromTarget(regs, "TTR", ITMRegisters.TRACE_TRIGGER_REGISTER);
		getRegisterValueFromTarget(regs, "CR", ITMRegisters.CONTROL_REGISTER);
		getRegisterValueFromTarget(regs, "SCR", ITMRegisters.SYNC_CONTROL_REGISTER);

		return regs;
	}

	/**
	 * A failed read is skipped, so the list may lack that register.
	 */
	void getRegisterValueFromTarget(List<RegisterValue> regs, String name, int id) {

		try {
			int regVal = readRegister(id);
			regs.add(new RegisterValue(name, id, 32, new int[] { regVal }));
		} catch (DTSLException e) {
		}

	}
}
