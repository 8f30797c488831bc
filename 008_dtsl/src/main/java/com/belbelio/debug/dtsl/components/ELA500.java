/*
 * Drives an embedded logic analyzer through its debug registers and reads back its trace RAM.
 * postConnect reads the two ID registers to learn the signal group width, the number of trigger
 * states, the trace RAM size exponent and whether captured data is scrambled, and every later
 * bounds check depends on those values. Trigger-state setters check the connection and the state
 * index, then write at a per-state base from getTriggerStateBase plus a fixed offset. readTraceRAM
 * uses the write-address register to choose one or two physical reads, readTraceRAMRecords splits
 * them into little-endian blocks of up to 4096 bytes, and descrambleTrace XORs data records with a
 * rotating mask.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IELA;
import com.belbelio.rddi.RDDI_ACC_SIZE;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * ELA-500 Embedded Logic Analyzer.
 */
public class ELA500 extends ConnectableDevice implements IELA
{
	// Top level register definitions
	static public final int CTRL			=	0;
	/**
	 * Only bit 0 of CTRL is used here; setEnable writes either this value alone or 0.
	 */
	static public final int		CTRL_RUN	= 1 << 0;
	/**
	 * setTimestamp packs three 4-bit fields at the shifts below and puts the enable flag at bit
	 * 16.
	 */
	static public final int TIMECTRL		=	1;
	static public final int		TIMECTRL_TSEN = 1 << 16;
	static public final int 	TIMECTRL_TSINT_SHIFT = 12;
	static public final int 	TIMECTRL_TCSEL1_SHIFT = 4;
	static public final int 	TIMECTRL_TCSEL0_SHIFT = 0;
	static public final int TSSR 			=	2;
	/**
	 * Set by setIndependentTrace, which requires at least five trigger states because this bit
	 * concerns state 4.
	 */
	static public final int 	TSSR_ALTTS_4 = 1 << 4;
	static public final int PTACTION		=	4;
	
	static public final int CTSR			= 	8;
	/**
	 * 1 << 31 is a negative int; hasStopped tests for nonzero, so the sign does not matter.
	 */
	static public final int 	CTSR_FINALSTATE	 = 0x1 << 31;
	static public final int CCVR		   	=   9;
	static public final int CAVR		   	=  10;
	static public final int RDCAPTID	   	=  11;
	
	/**
	 * RRAR/RRDR/RWDR are declared but only RWAR is accessed below.
	 */
	static public final int RRAR = 16;
	static public final int RRDR = 17;
	static public final int RWAR = 18;
	/**
	 * readTraceRAM treats this bit as "the RAM has wrapped" and the low 31 bits as the next write
	 * address.
	 */
	static public final int		RWAR_WRAPPED = 1 << 31;
	static public final int		RWAR_RWA_MASK = 0x7fff_ffff;
	static public final int RWDR = 19;
	
	/**
	 * Each trigger state owns a block of 64 register indices; a register's index is its block base
	 * plus one of the offsets declared below.
	 */
	static public final int TRIGSTATE0		= 64;
	static public final int TRIGSTATE1 		= 128;
	static public final int TRIGSTATE2 		= 192;
	static public final int TRIGSTATE3 		= 256;
	static public final int TRIGSTATE4 		= 320;
	
	/**
	 * Indexed by trigger-state number, so state 2's TRIGCTRL is 192 + 1 = 193.
	 */
	public static final int[] TRIGSTATE_BASE = { TRIGSTATE0, TRIGSTATE1, 
		TRIGSTATE2, TRIGSTATE3, TRIGSTATE4  };
	
	// Trigger state register definitions
	static public final int SIGSEL   		= 	0;
	/**
	 * TRIGCTRL layout: comparison 3 bits at 0, compare select bit 3, watch reset bit 4, count
	 * source bit 5, trace 2 bits at 6, counter clear bit 8, counter break bit 9, capture ID 2 bits
	 * at 10, alternate comparison 3 bits at 12, alternate select bit 15.
	 */
	static public final int TRIGCTRL 		= 	1;
	static public final int		TRIGCTRL_COMP_SHIFT = 0;
	static public final int		TRIGCTRL_COMP_MASK = 7;
	static public final int			TRIGCTRL_COMP_DISABLE = 0;
	static public final int			TRIGCTRL_COMP_EQUAL = 1;
	static public final int			TRIGCTRL_COMP_GREATER = 2;
	static public final int			TRIGCTRL_COMP_GREATER_EQUAL = 3;
	static public final int			TRIGCTRL_COMP_NOT_EQUAL = 5;
	static public final int			TRIGCTRL_COMP_LESS = 6;
	static public final int			TRIGCTRL_COMP_LESS_EQUAL = 7;
	static public final int		TRIGCTRL_COMPSEL_SHIFT = 3;
	static public final int			TRIGCTRL_COMPSEL_SIGNAL = 0;
	static public final int			TRIGCTRL_COMPSEL_COUNTER = 1;
	static public final int		TRIGCTRL_WATCHRST_SHIFT = 4;
	static public final int			TRIGCTRL_WATCHRST_NO_RESET = 0;
	static public final int			TRIGCTRL_WATCHRST_RESET = 1;
	static public final int		TRIGCTRL_COUNTSRC_SHIFT = 5;
	static public final int			TRIGCTRL_COUNTSRC_ELACLK = 0;
	static public final int			TRIGCTRL_COUNTSRC_SIGNAL_COMP = 1;
	static public final int		TRIGCTRL_TRACE_SHIFT = 6;
	static public final int 		TRIGCTRL_TRACE_MASK = 3;
	static public final int			TRIGCTRL_TRACE_SIGNAL_COMP = 0;
	static public final int			TRIGCTRL_TRACE_COUNTER_COMP = 1;
	static public final int			TRIGCTRL_TRACE_ELACLK = 2;
	static public final int		TRIGCTRL_COUNTCLR_SHIFT = 8;
	static public final int			TRIGCTRL_COUNTCLR_NO_CLEAR = 0;
	static public final int			TRIGCTRL_COUNTCLR_CLEAR = 1;
	static public final int		TRIGCTRL_COUNTBRK_SHIFT = 9;
	static public final int			TRIGCTRL_COUNTBRK_NORMAL = 0;
	static public final int			TRIGCTRL_COUNTBRK_BREAK = 1;
	static public final int		TRIGCTRL_CAPTID_SHIFT = 10;
	static public final int 		TRIGCTRL_CAPTID_MASK = 3;
	static public final int			TRIGCTRL_CAPTID_DISABLE = 0;
	static public final int			TRIGCTRL_CAPTID_CAPTURE = 1;
	static public final int			TRIGCTRL_CAPTID_COMPSIG = 2;
	static public final int			TRIGCTRL_CAPTID_COMPVALUE = 3;
	static public final int		TRIGCTRL_ALTCOMP_SHIFT = 12;
	static public final int		TRIGCTRL_ALTCOMP_MASK = 7;
	static public final int		TRIGCTRL_ALTCOMPSEL_SHIFT = 15;
	/**
	 * Offsets within a trigger state block; NEXTSTATE and the others are added to TRIGSTATE_BASE
	 * entries.
	 */
	static public final int NEXTSTATE		= 	2;
	static public final int ACTION			= 	3;
	static public final int ALTNEXTSTATE	= 	4;
	static public final int ALTACTION		= 	5;
	static public final int COUNTCOMP		= 	8;
	static public final int	EXTMASK			= 	12;
	static public final int	EXTCOMP			= 	13;
	/**
	 * The four mask words and the four compare words are consecutive, so the signal mask and
	 * compare setters write values.length words starting at the _0 register.
	 */
	static public final int SIGMASK_0		= 	16;
	static public final int SIGMASK_1		= 	17;
	static public final int SIGMASK_2		= 	18;
	static public final int SIGMASK_3		= 	19;
	static public final int SIGCOMP_0		= 	32;
	static public final int SIGCOMP_1		= 	33;
	static public final int SIGCOMP_2		= 	34;
	static public final int SIGCOMP_3		= 	35;
	
	/**
	 * Read once in postConnect to size the analyzer.
	 */
	static public final int DEVID1 			= 1009;
	static public final int DEVID			= 1010;
	
	/**
	 * Action word layout shared by PTACTION, ACTION and ALTACTION: cross-trigger outputs 2 bits at
	 * 0, stop clock bit 2, trace bit 3, analyzer outputs 4 bits at 4.
	 */
	static public final int ACTION_CTTRIGOUT_SHIFT = 0;
	static public final int ACTION_CTTRIGOUT_MASK = 3;
	static public final int ACTION_STOPCLOCK = 1 << 2;
	static public final int ACTION_TRACE = 1 << 3;
	static public final int ACTION_ELAOUTPUT_SHIFT = 4;
	static public final int ACTION_ELAOUTPUT_MASK = 0xf;
	
	/**
	 * Low two bits of each trace record header; descrambleTrace only transforms records of type 1
	 * and copies every other type unchanged.
	 */
	static public final int SRAM_DATA_HEADER = 1;
	static public final int SRAM_TIMESTAMP_HEADER = 2;
	static public final int SRAM_SCRAMBLED_BIT = 0x2000000; // bit [25]
	
	/**
	 * Local copy of the run state; hardware is not read back.
	 */
	private boolean mEnabled = false;
	/**
	 * Signal group width in bits, from DEVID1; stays 0 until postConnect.
	 */
	private int mGRPWidth = 0;
	/**
	 * Log2 of the trace RAM size in records, from DEVID; 0 means getTraceRAMSize reports 0.
	 */
	private int mSRAMWidth = 0;
	/**
	 * With the initial 0, checkTriggerState rejects every index until postConnect has run.
	 */
	private int mNumTrigStates = 0;
	private boolean mScrambled = false;
	
	/**
	 * Touches no registers; the size fields stay 0 until postConnect.
	 */
	public ELA500(IConfiguration configuration, int deviceNo, String name) throws DTSLException
	{
		super(configuration, deviceNo, name);
	}
	
	@Override
	public void postConnect() throws DTSLException {
		super.postConnect();
		// Matches CTRL being written to 0 below.
		mEnabled = false;
		// read device ID and establish limits of operation
		int DEVID1Val = readRegister(DEVID1);
		// Bits 8-15 encode the width in bytes minus one; a field of 3 gives (3 + 1) * 8 = 32 bits.
		int siggrpwidth = (DEVID1Val >>> 8) & 0xff; /* (siggrpwidth + 1) * 8 */
    this.mGRPWidth = (siggrpwidth + 1) * 8;
    // Bits 16-23 of DEVID1.
    this.mNumTrigStates = (DEVID1Val >>> 16) & 0xff;
    int DEVIDVal = readRegister(DEVID);
    // Bits 8-15 of DEVID, used as a power-of-two exponent by getTraceRAMSize.
    this.mSRAMWidth = (DEVIDVal >>> 8) & 0xff;
    this.mScrambled = (DEVIDVal & SRAM_SCRAMBLED_BIT) == SRAM_SCRAMBLED_BIT;
    
		{
			// Reset registers to defaults
			Device.RegisterWriteSequence cmds = new Device.RegisterWriteSequence(); 

			// Reset top level registers
			cmds.add(CTRL, 0);
			cmds.add(TIMECTRL, 0);
			cmds.add(TSSR, 0);
			cmds.add(PTACTION, 0);
			// Only the top-level registers are cleared here; the trigger state blocks keep their
			// values until resetRegisters.
			writeRegisterSequence(cmds);
		}
	}

	/**
	 * Used by the setters and readers to fail with a named error instead of touching an
	 * unconnected device.
	 */
	protected void checkConnected() throws DTSLException
	{
		if (!isConnected()) {
			throw new DTSLException(Messages.ELA_NOT_CONNECTED.format(getName()));
		}
	}
	
	/**
	 * Valid indices are 0 to mNumTrigStates-1, and the message reports that upper bound.
	 */
	protected void checkTriggerState(int triggerState) throws DTSLException {
		if ((triggerState >= mNumTrigStates) || (triggerState < 0)) {
			throw new DTSLException(Messages.INVALID_TRIGGER_STATE.format(getName(), triggerState, mNumTrigStates-1));
		}
	}

	public int getSignalGroupWidth() {
		return mGRPWidth;
	}
	
	/**
	 * Returns a count of records; a width field of 10 gives 1 << 10 = 1024.
	 */
	public int getTraceRAMSize() {
		if (mSRAMWidth == 0) { return mSRAMWidth; }
		return 1 << mSRAMWidth;
	}
	
	/**
	 * The flag changes only after the write returns, so a failed write leaves isEnabled unchanged.
	 */
	@Override
	public void setEnable(boolean enable) throws DTSLException {
		checkConnected();
		writeRegister(CTRL, enable ? CTRL_RUN : 0);
		markEnabled(enable);
	}

	/**
	 * Protected so a subclass can update the flag without writing CTRL.
	 */
	protected void markEnabled(boolean enable) {
		mEnabled = enable;
		
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Builds one write sequence that zeroes the top-level registers and every listed register of
	 * the first five trigger-state blocks, then clears the local enabled flag. The loop count is
	 * fixed at five and does not use mNumTrigStates.
	 */
	@Override
	public void resetRegisters() throws DTSLException {
		// Reset top level registers
		Device.RegisterWriteSequence cmds = new Device.RegisterWriteSequence(); 
		cmds.add(CTRL, 0);
		cmds.add(TIMECTRL, 0);
		cmds.add(TSSR, 0);
		cmds.add(PTACTION, 0);
		// Taken from getTriggerStateBase so a subclass with a different layout is reset at its own
		// addresses.
		int[] trigStateBase = getTriggerStateBase();
		for (int x=0; x<5; x++) {
			cmds.add(trigStateBase[x]+SIGSEL, 0);
			cmds.add(trigStateBase[x]+TRIGCTRL, 0);
			cmds.add(trigStateBase[x]+NEXTSTATE, 0);
			cmds.add(trigStateBase[x]+ACTION, 0);
			cmds.add(trigStateBase[x]+ALTNEXTSTATE, 0);
			cmds.add(trigStateBase[x]+ALTACTION, 0);
			cmds.add(trigStateBase[x]+COUNTCOMP, 0);
			cmds.add(trigStateBase[x]+EXTMASK, 0);
			cmds.add(trigStateBase[x]+EXTCOMP, 0);
			cmds.add(trigStateBase[x]+EXTCOMP, 0);
			cmds.add(trigStateBase[x]+SIGMASK_0, 0);
			cmds.add(trigStateBase[x]+SIGMASK_1, 0);
			cmds.add(trigStateBase[x]+SIGMASK_2, 0);
			cmds.add(trigStateBase[x]+SIGMASK_3, 0);
			cmds.add(trigStateBase[x]+SIGCOMP_0, 0);
			cmds.add(trigStateBase[x]+SIGCOMP_1, 0);
			cmds.add(trigStateBase[x]+SIGCOMP_2, 0);
			cmds.add(trigStateBase[x]+SIGCOMP_3, 0);
		}
		writeRegisterSequence(cmds);
		markEnabled(false);
	}

	/**
	 * Each argument is masked to 4 bits; for example enable with counter0 1, counter1 2 and
	 * interval 3 gives 0x10000 | 0x3000 | 0x20 | 0x1 = 0x13021.
	 */
	@Override
	public void setTimestamp(boolean enable, int counter0, int counter1,
			int interval) throws DTSLException {
		int timectrlVal = ((enable) ? TIMECTRL_TSEN : 0) | 
			((interval & 0xf) << TIMECTRL_TSINT_SHIFT) |
			((counter1 & 0xf) << TIMECTRL_TCSEL1_SHIFT) |
			((counter0 & 0xf) << TIMECTRL_TCSEL0_SHIFT);
		setTimestamp(timectrlVal);
	}
	
	/**
	 * Writes the value unchanged, with no field masking.
	 */
	public void setTimestamp(int value) throws DTSLException {
		checkConnected();
		writeRegister(TIMECTRL, value);
	}

	@Override
	public void setIndependentTrace(boolean enable) throws DTSLException {
		checkConnected();
		// Fails before any write when the device reports fewer than five trigger states.
		if (getNumTriggerStates() < 5) {
			throw new DTSLException(Messages.ELA_TRIGGER_STATE_NOT_AVAILABLE.format("4"));
		}
		writeRegister(TSSR, enable ? TSSR_ALTTS_4 : 0);
	}
	
	public void setPreTriggerAction(int ctTrigOut,
			boolean stopClock, boolean trace, int elaOutput) throws DTSLException {
		// For example ctTrigOut 2, stopClock true, trace false and elaOutput 5 give 2 | 4 | 0x50 =
		// 0x56.
		int value = (ctTrigOut & ACTION_CTTRIGOUT_MASK) | 
				(stopClock ? ACTION_STOPCLOCK : 0) |
				(trace ? ACTION_TRACE : 0) |
				((elaOutput & ACTION_ELAOUTPUT_MASK) << ACTION_ELAOUTPUT_SHIFT);
		setPreTriggerAction(value);
	}
	
	@Override
	public void setPreTriggerAction(int value) throws DTSLException {
		checkConnected();
		writeRegister(PTACTION, value);
	}
	
	@Override
	public boolean hasStopped() throws DTSLException {
		// True exactly when bit 31 of CTSR is set.
		checkConnected();
		int ctsr = readRegister(CTSR);
		if ((ctsr & CTSR_FINALSTATE) != 0) { return true; }
		return false;
	}
	
	/**
	 * Returns the whole CTSR word, including the final-state bit that hasStopped tests.
	 */
	@Override
	public long getCurrentTriggerState() throws DTSLException {
		checkConnected();
		return readRegisterAsLong(CTSR);
	}
	
	/**
	 * This reader and the two below return the raw register contents with no decoding.
	 */
	@Override
	public long getCurrentCounterValue() throws DTSLException {
		checkConnected();
		return readRegisterAsLong(CCVR);
	}

	@Override
	public long getCurrentActionValue() throws DTSLException {
		checkConnected();
		return readRegisterAsLong(CAVR);
	}

	@Override
	public long getCapturedTransactionID() throws DTSLException {
		checkConnected();
		return readRegisterAsLong(RDCAPTID);
	}

	/**
	 * Each raw setter below follows the same order: connection check, index check, then one write
	 * at base[triggerState] + offset.
	 */
	@Override
	public void setSignalSelect(int triggerState, int value)
			throws DTSLException {
		checkConnected();
		checkTriggerState(triggerState);
		writeRegister(getTriggerStateBase()[triggerState]+SIGSEL, value);
	}

	@Override
	public void setTriggerControl(int triggerState, int value)
			throws DTSLException {
		checkConnected();
		checkTriggerState(triggerState);
		writeRegister(getTriggerStateBase()[triggerState]+TRIGCTRL, value);
	}
	
	/**
	 * Packs the fields from TRIGCTRL's layout. Each field is masked to its width, so an
	 * out-of-range value loses its high bits instead of spilling into a neighbour. For example
	 * comp EQUAL (1), compsel COUNTER (1) and trace ELACLK (2) with the rest zero give 1 | 8 | 128
	 * = 137.
	 */
	public void setTriggerControl(int triggerState, 
			int comp, int compsel, int watchrst, int countsrc, int trace,
			int countclr, int countbrk, int captid, int altcomp, 
			int altcompsel)
					throws DTSLException
	{
		// Checked before packing; the raw overload checks it again along with the connection.
		checkTriggerState(triggerState);
		int value = ((comp & TRIGCTRL_COMP_MASK) << TRIGCTRL_COMP_SHIFT)
				| ((compsel & 1) << TRIGCTRL_COMPSEL_SHIFT)
				| ((watchrst & 1) << TRIGCTRL_WATCHRST_SHIFT)
				| ((countsrc & 1) << TRIGCTRL_COUNTSRC_SHIFT)
				| ((trace & TRIGCTRL_TRACE_MASK) << TRIGCTRL_TRACE_SHIFT)
				| ((countclr & 1) << TRIGCTRL_COUNTCLR_SHIFT)
				| ((countbrk & 1) << TRIGCTRL_COUNTBRK_SHIFT)
				| ((captid & TRIGCTRL_CAPTID_MASK) << TRIGCTRL_CAPTID_SHIFT)
				| ((altcomp & TRIGCTRL_ALTCOMP_MASK) << TRIGCTRL_ALTCOMP_SHIFT)
				| ((altcompsel & 1) << TRIGCTRL_ALTCOMPSEL_SHIFT);
		setTriggerControl(triggerState, value);
	}

	@Override
	public void setNextState(int triggerState, int value) throws DTSLException {
		checkConnected();
		checkTriggerState(triggerState);
		writeRegister(getTriggerStateBase()[triggerState]+NEXTSTATE, value);

	}
	
	public void setAction(int triggerState, int value)
			throws DTSLException {
		checkConnected();
		checkTriggerState(triggerState);
		writeRegister(getTriggerStateBase()[triggerState]+ACTION, value);
	}

	/**
	 * Same packing as setPreTriggerAction, written to this state's ACTION register.
	 */
	public void setAction(int triggerState, int ctTrigOut,
			boolean stopClock, boolean trace, int elaOutput) throws DTSLException {
		checkTriggerState(triggerState);
		int value = (ctTrigOut & ACTION_CTTRIGOUT_MASK) | 
				(stopClock ? ACTION_STOPCLOCK : 0) |
				(trace ? ACTION_TRACE : 0) |
				((elaOutput & ACTION_ELAOUTPUT_MASK) << ACTION_ELAOUTPUT_SHIFT);
		setAction(triggerState, value);
	}
	
	@Override
	public void setAltNextState(int triggerState, int value)
			throws DTSLException {
		checkConnected();
		checkTriggerState(triggerState);
		writeRegister(getTriggerStateBase()[triggerState]+ALTNEXTSTATE, value);
	}
	
	@Override
	public void setAltAction(int triggerState, int value)
			throws DTSLException {
		checkConnected();
		checkTriggerState(triggerState);
		writeRegister(getTriggerStateBase()[triggerState]+ALTACTION, value);
	}

	/**
	 * Same packing as setAction, written to ALTACTION instead.
	 */
	public void setAltAction(int triggerState, int ctTrigOut,
			boolean stopClock, boolean trace, int elaOutput) throws DTSLException {
		checkTriggerState(triggerState);
		int value = (ctTrigOut & ACTION_CTTRIGOUT_MASK) | 
				(stopClock ? ACTION_STOPCLOCK : 0) |
				(trace ? ACTION_TRACE : 0) |
				((elaOutput & ACTION_ELAOUTPUT_MASK) << ACTION_ELAOUTPUT_SHIFT);
		setAltAction(triggerState, value);
	}
	
	@Override
	public void setCounterCompare(int triggerState, long value)
			throws DTSLException {
		checkConnected();
		checkTriggerState(triggerState);
		writeRegister(getTriggerStateBase()[triggerState]+COUNTCOMP, value);
	}

	@Override
	public void setExternalMask(int triggerState, long value)
			throws DTSLException {
		checkConnected();
		checkTriggerState(triggerState);
		writeRegister(getTriggerStateBase()[triggerState]+EXTMASK, value);
	}
	
	/**
	 * Cross-trigger inputs take bits 0-1 and external triggers bits 2-7; ctTrigIn 1 with extTrig 3
	 * gives 1 | 12 = 13, widened to long for the raw overload.
	 */
	public void setExternalMask(int triggerState,
			int ctTrigIn, int extTrig)
					throws DTSLException {
		checkTriggerState(triggerState);
		setExternalMask(triggerState, ( ctTrigIn & 3) | ((extTrig & 0x3f) << 2));
	}
	
	@Override
	public void setExternalCompare(int triggerState, int value)
			throws DTSLException {
		checkConnected();
		checkTriggerState(triggerState);
		writeRegister(getTriggerStateBase()[triggerState]+EXTCOMP, value);
	}
	
	/**
	 * Same packing as the external mask, passed to the int overload.
	 */
	public void setExternalCompare(int triggerState,
			int ctTrigIn, int extTrig)
					throws DTSLException {
		checkTriggerState(triggerState);
		setExternalCompare(triggerState, ( ctTrigIn & 3) | ((extTrig & 0x3f) << 2));
	}
	@Override
	public void setSignalMask(int triggerState, int[] values)
			throws DTSLException {
		checkConnected();
		checkTriggerState(triggerState);
		// Check size of values array
		int valuesSupported = (mGRPWidth + 31) / 32; // number of elements needed
		// (width + 31) / 32 is the number of 32-bit words needed: 64 bits give 2, and 40 bits also
		// give 2. Shorter arrays pass and update only their leading words; an empty array writes
		// nothing.
		if (values.length > valuesSupported) {
			throw new DTSLException(Messages.ELA_INCORRECT_SIGNAL_GROUP_SIZE.format(mGRPWidth));
		}
		regWriteBlock(getTriggerStateBase()[triggerState]+SIGMASK_0, values.length, values);
	}
	
	@Override
	public void setSignalMask(int triggerState, long[] values)
			throws DTSLException {
		// Keeps only the low 32 bits of each long; the length check happens in the int overload.
		int [] iValues = new int[values.length];
		for (int i=0; i<values.length; i++) {
			iValues[i] = (int)(values[i] & 0xffffffffL);
		}
		setSignalMask(triggerState, iValues);
	}

	/**
	 * Same length rule and block write as setSignalMask, starting at SIGCOMP_0.
	 */
	@Override
	public void setSignalCompare(int triggerState, int[] values)
			throws DTSLException {
		checkConnected();
		checkTriggerState(triggerState);
		// Check size of values array
		int valuesSupported = (mGRPWidth + 31) / 32; // number of elements needed
		if (values.length > valuesSupported) {
			throw new DTSLException(Messages.ELA_INCORRECT_SIGNAL_GROUP_SIZE.format(mGRPWidth));
		}
		regWriteBlock(getTriggerStateBase()[triggerState]+SIGCOMP_0, values.length, values);
	}
	
	@Override
	public void setSignalCompare(int triggerState, long[] values)
			throws DTSLException {
		int [] iValues = new int[values.length];
		for (int i=0; i<values.length; i++) {
			iValues[i] = (int)(values[i] & 0xffffffffL);
		}
		setSignalCompare(triggerState, iValues);
	}
	
	/**
	 * No connection check here; writing 0 clears both the wrap flag and the write address.
	 */
	@Override
	public void resetTraceRAMWritePosition() throws DTSLException {
		writeRegister(RWAR, 0);
	}

	@Override
	public long getTraceRAMWritePosition() throws DTSLException {
		// Returned raw, wrap flag in bit 31 included; readTraceRAM splits it.
		return readRegisterAsLong(RWAR);
	}
	
	/*
	 * SRAM descrambling
	 * For this variant of ELA, the algorithm to do the descrambling is:
	 * 1. The expert mask is rotated, and the first data word is XORed with it
	 * 2. The expert mask is rotated again, and the next captured word is XORed with the rotated expert mask.
	 * 
	 * Timestamp packets must be preserved, and only included once in the
	 * output stream. Only data packets are descrambled.
	 */
	private int [] descrambleTrace(int [] buf, long expertMask, int eshift) throws DTSLException {
		// Values are kept in long and masked to 32 bits so shifts behave as unsigned 32-bit
		// operations.
		long U32MASK = 0xffff_ffffL;
		long eshift_right = 32 - eshift;
		// Masks the low eshift bits, which receive the bits rotated out of the top. With eshift 8
		// the mask is 0xff, and rotating 0x12345678 gives 0x34567800 | 0x12 = 0x34567812.
		long eshift_right_mask = (~(U32MASK << eshift)) & U32MASK;
		
		List<Integer> result = new ArrayList<Integer>();
		// One header word plus width/32 data words, the same record size that readTraceRAMRecords
		// uses.
		int entrySize = 1 + getSignalGroupWidth()/32;
		IntBuffer wrappedBuf = IntBuffer.wrap(buf);
		int entryBuf[] = new int[entrySize];
		// A trailing partial record is dropped.
		while(wrappedBuf.remaining() >= entrySize) {
			wrappedBuf.get(entryBuf);
			int header = (int)(entryBuf[0] & U32MASK);
			// The full header word is copied to the output, but only its low two bits pick the
			// record type.
			int recordType = header & 0x3;
			// Preserve the header
			result.add(header);
			int data[] = Arrays.copyOfRange(entryBuf, 1, entryBuf.length);
			// If it is not a data record, do not descramble
			if (recordType == SRAM_DATA_HEADER) { // data record, perform descrambling
				// rotate left and OR the shifted-out bits into the bottom bits
				expertMask = (expertMask << eshift & U32MASK) | 
						((expertMask >>> eshift_right) & eshift_right_mask);
				// XOR expertMask with the data
				for (int i=0; i<data.length; i++) {
					// The mask is rotated before a record's first word and after each word, so it
					// keeps advancing across data records. With eshift 8 and a starting mask of
					// 0x12345678, the first data word is XORed with 0x34567812 and the next with
					// 0x56781234. Non-data records leave the mask as it is.
					long val = data[i] & U32MASK;
					val = (val ^ expertMask) & U32MASK;
					result.add((int)val);
					// rotate left and OR the shifted-out bits into the bottom bits
					expertMask = (expertMask << eshift & U32MASK) | 
							((expertMask >>> eshift_right) & eshift_right_mask);
				}
			} else { // timestamp
				// Non-data words are copied unchanged and do not advance the mask.
				result.addAll(Arrays.stream(data).map(d -> (int)(d & U32MASK)).boxed().collect(Collectors.toList()));
			}
		}
		// The output holds as many words as the whole records consumed.
		return result.stream().mapToInt(Integer::intValue).toArray();
	}
	
	/**
	 * Reads count records starting at record index address. Each chunk is one memRead at byte
	 * offset address * recordSizeBytes into a fixed buffer. With a 64-bit group a record is 3
	 * words, or 12 bytes, so a chunk holds 4096 / 12 = 341 records, or 4092 bytes. A count of 0
	 * returns an empty array.
	 */
	@Override
	public int [] readTraceRAMRecords(int address, int count) throws DTSLException {
		checkConnected();
		
		// Calculate output buffer size based on SignalGroupWidth
		int recordSizeWords = 1 + mGRPWidth/32; // allow for header and group+expert
		int recordSizeBytes = recordSizeWords*4;
		final int maxBufReadSize = 4096; 
		// Read the maximum amount of words that will fit in the maximum read size
		int maxRecordsPerBlock = maxBufReadSize / recordSizeBytes;
		// Sized as whole records, so a chunk never ends partway through a record.
		byte[] readBuf = new byte[recordSizeBytes*maxRecordsPerBlock];
		int [] res = new int[recordSizeWords * count];
		int recordsLeft = count;
		int outPos = 0;
		while (recordsLeft > 0) {
			int recordsThisChunk = Math.min(recordsLeft, maxRecordsPerBlock);
			memRead(0, address*recordSizeBytes, RDDI_ACC_SIZE.RDDI_ACC_DEF, 0, 
					recordsThisChunk*recordSizeBytes, readBuf);
			// Words will be LSB first in byte order
			ByteBuffer buffer = ByteBuffer.wrap(readBuf);
			// The trace RAM words are decoded little-endian. A fresh wrapper for each chunk
			// restarts decoding at byte 0.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			for (int i=0; i<recordsThisChunk*recordSizeWords; i++) {
				// Do not mask this to get Bit 32 if set.
				res[outPos++] = buffer.getInt();
			}
			// Advances in records, not bytes, to match the multiplication in the memRead offset.
			address += recordsThisChunk;
			recordsLeft -= recordsThisChunk;
		}
		return res;
	}
	
	@Override
	public int [] readScrambledTraceRAM(int address, int count, long expertMask, int eshift) throws DTSLException {
		// Refused when bit 25 of DEVID was clear at connect time.
		if (!this.mScrambled)
			throw new DTSLException(Messages.ELA_NOT_SCRAMBLED);
		// Reads through readTraceRAM so that wrap handling happens before descrambling.
		int [] buf = this.readTraceRAM(address, count);
		return this.descrambleTrace(buf, expertMask, eshift);
	}

	/**
	 * When the RAM has wrapped, address counts from the oldest record, which sits at the write
	 * position; otherwise it counts from the physical start, and only records below the write
	 * position can be read.
	 */
	@Override
	public int [] readTraceRAM(int address, int count) throws DTSLException {
		checkConnected();
		
		// Check RWAR Bit31, if it is set, need to read two chunks
		// otherwise read one chunk.
		long rwar = getTraceRAMWritePosition();
		boolean wrapped = (rwar & RWAR_WRAPPED) != 0;
		int wpos = (int) (rwar & RWAR_RWA_MASK);
		// Not wrapped means the valid records are 0 to wpos-1; a read that ends past wpos is
		// rejected.
		if (wrapped) {
			// Calculate address after wrap and position of wrap
			// Wrapped, need to consider wrap position and whole address range
			int ramSize = getTraceRAMSize();
			// A wrapped RAM holds a full ramSize records, so the logical range must fit inside it.
			if (((address + count) > ramSize) || (count>ramSize)) {
				throw new DTSLException(Messages.ELA_INVALID_READ.format(address, count, getTraceRAMSize()));
			}
			// With 1024 records and wpos 1000, logical address 50 maps to (50 + 1000) % 1024 = 26,
			// and logical address 0 maps to physical 1000.
			address = (address + wpos) % getTraceRAMSize();
			// calculate number of records to read before needing to wrap
			int recordsBeforeWrap = getTraceRAMSize()-address;
			int recordSizeWords = 1 + this.mGRPWidth/32; // allow for header and group+expert
			// Continuing the example, address 0 with count 100 reads 24 records here and, below,
			// the remaining 76 records from physical 0.
			int count1 = Math.min(count, recordsBeforeWrap);
			int [] block1 = readTraceRAMRecords(address, count1);
			// Copying to the full count length pads with zeros, leaving room for the second block.
			int [] res = Arrays.copyOfRange(block1, 0, count*recordSizeWords);
			// Read from start
			int count2 = count-count1;
			if (count2 > 0) {
				// The second block goes right after the first block's count1 records.
				int [] block2 = readTraceRAMRecords(0, count2);
				// Assemble a single array of the result
				System.arraycopy(block2, 0, res, count1*recordSizeWords, count2*recordSizeWords);
			}
			return res;
		} else {
			// Not wrapped, need to read one block
			if (((address + count) > wpos) || (count>wpos)) {
				throw new DTSLException(Messages.ELA_INVALID_READ.format(address, count, wpos));
			}
			return readTraceRAMRecords(address, count);
		}
	}

	/**
	 * Overridable so a subclass can relocate the trigger-state blocks; every per-state access and
	 * resetRegisters go through it.
	 */
	protected int[] getTriggerStateBase() {
		return TRIGSTATE_BASE;
	}

	@Override
	public int getNumTriggerStates() {
		return mNumTrigStates;
	}
	
	/**
	 * Reflects bit 25 of DEVID, read in postConnect.
	 */
	public boolean hasScrambledTrace() {
		return this.mScrambled;
	}
}
