/*
 * Decodes an ETM v3.x trace byte stream into instruction, exception, data and status records. The
 * constructor fills a 256-entry table that maps every possible header byte to a packet kind. It
 * picks the cycle-accurate or non-cycle-accurate pattern set, and treats timestamp and VMID
 * headers as reserved unless the minor version is 5. process optionally looks for an A-sync first,
 * then reads one header byte at a time: packets are skipped until an I-sync header appears and are
 * decoded after that. On a TraceCorruptedException an error record is added, decode state is
 * cleared and skipping resumes. Atom packets walk the inherited mCurrentInstruction/mTraceRecord
 * pair, branch and I-sync packets reload the branch address and instruction set, and data packets
 * merge partial addresses into mDataAddress.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IETMTraceSource;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.events.trace.TraceReader;
import com.belbelio.debug.trace.decode.exceptions.TraceCorruptedException;
import com.belbelio.debug.trace.decode.exceptions.TraceErrorCode;

/**
 * ETM v3 decoder built on TraceDecoderAbstract; mIn, mTraceRecord, mCurrentInstruction,
 * mBranchAddress, mInstructionSet and the version and cycle-accurate flags it reads are inherited.
 */
public class TraceDecoderETM3X extends TraceDecoderAbstract {
	private static final boolean DEBUG = false;
	private long mDebugInstructionCount;

	/**
	 * Last instruction record emitted by addRecord. It is set back to null at the start of each
	 * process call, so a cancelling branch never marks a record from an earlier pass.
	 */
	private TraceInstructionRecord mPreviousInstructionRecord;

	// packet headers
	private static final byte jPHeaderFmt1ECAPacket = 1;
	private static final byte jPHeaderFmt1NCAPacket = 2;
	private static final byte jPHeaderFmt1ENCAPacket = 3;
	private static final byte jPHeaderFmt2EECAPacket = 4;
	private static final byte jPHeaderFmt2ENCAPacket = 5;
	private static final byte jPHeaderFmt2NECAPacket = 6;
	private static final byte jPHeaderFmt2NNCAPacket = 7;
	private static final byte jPHeaderFmt3ECAPacket = 8;
	private static final byte jPHeaderFmt3WCAPacket = 9;
	private static final byte jPHeaderFmt4ECAPacket = 10;
	private static final byte jPHeaderFmt4NCAPacket = 11;
	private static final byte jPHeaderFmt1EPacket = 12;
	private static final byte jPHeaderFmt1NPacket = 13;
	private static final byte jPHeaderFmt1ENPacket = 14;
	private static final byte jPHeaderFmt2EEPacket = 15;
	private static final byte jPHeaderFmt2ENPacket = 16;
	private static final byte jPHeaderFmt2NEPacket = 17;
	private static final byte jPHeaderFmt2NNPacket = 18;
	private static final byte jBranchPacket = 19;
	private static final byte jASyncPacket = 22;
	private static final byte jISyncPacket = 23;
	private static final byte jISyncCycleCountPacket = 24;
	private static final byte jContextPacket = 26;
	private static final byte jIgnorePacket = 27;
	private static final byte jReservedPacket = 28;
	private static final byte jTimestampPacket = 29; // ETM v3.5 only
	private static final byte jVMIDPacket = 30; // ETM v3.5 only
	private static final byte jTriggerPacket = 31;
	
	/**
	 * Data-trace and marker kinds share the same id space as the packet headers above, up to 40.
	 */
	private static final byte jExceptionEntry = 32;
	private static final byte jExceptionExit = 33;
	private static final byte jNormalData = 34;
	private static final byte jOutOfOrderData = 35;
	private static final byte jOutOfOrderPlaceholder = 36;
	private static final byte jStoreFailed = 37;
	private static final byte jDataSuppressed = 38;
	private static final byte jValueNotTraced = 39;
	private static final byte jCycleCount = 40;

	/**
	 * Indexed directly by the header byte, so the value passed to read or skip must be in 0..255.
	 * Every entry is filled in the constructor, and bytes no pattern matches hold jReservedPacket.
	 */
	private final byte[] mETMHeaderType;

	/**
	 * Gates the timestamp and VMID headers and the hypervisor bit of the I-sync information byte.
	 */
	private final boolean mETMv35;
	/**
	 * When false, the alternative-instruction-set bit of the I-sync information byte is ignored
	 * and the flag is forced to false.
	 */
	private final boolean mETMv33andLater;

	/**
	 * Changes branch-address decoding: a last byte before the fifth carries 6 address bits plus
	 * the exception-information bit 6 instead of 7 address bits.
	 */
	private final boolean mAlternativeBranchPacketEncoding;
	/**
	 * Set by I-sync (v3.3 and later) or by exception bytes; it persists and decides after each
	 * branch whether THUMB becomes THUMBEE or the other way round.
	 */
	private boolean mAlternateInstructionSet = false;
	/**
	 * Accumulated data address: each address field replaces only the low bits it supplies and
	 * keeps the higher bits from earlier packets; clearDecodeState resets it to 0.
	 */
	private int mDataAddress;
	/**
	 * Only updated when a full 32-bit data address is received.
	 */
	private TraceRecordDataTrace.Endian mEndianness;
	/**
	 * 0 after a data packet whose A bit is set, and incremented by each one without it, so it
	 * counts accesses since the last address.
	 */
	private int mDataAccessIndex = 0;
	/**
	 * Pattern sets shared by all instances; the constructor copies the matching set into the
	 * per-instance byte table.
	 */
	private final static BitPatternList mCycleAccuratePHeaders;
	private final static BitPatternList mNonCycleAccuratePHeaders;
	private boolean mDataAddressTraceEnabled;
	private boolean mDataValueTraceEnabled;
	private boolean mDataOnlyMode;
	/**
	 * Largest data-address width received since the last clearDecodeState, from 0 to 32; it is
	 * reported with each address record.
	 */
	private int mDataAddressBitsReceived;

	static {
		// Patterns common to both modes; their letter fields match the header layouts documented
		// on the data-packet methods, such as b00A0SS10 for normalDataPacket.
		BitPatternList temp = new BitPatternList();
		temp.add("bCxxxxxx1", jBranchPacket);
		temp.add("b00000000", jASyncPacket);
		temp.add("b00000100", jCycleCount);
		temp.add("b00001000", jISyncPacket);
		temp.add("b00001100", jTriggerPacket);
		temp.add("b0TT0SS00", jOutOfOrderData);
		temp.add("b01010000", jStoreFailed);
		temp.add("b01110000", jISyncCycleCountPacket);
		temp.add("b01A1TT00", jOutOfOrderPlaceholder);
		temp.add("b00x1xx10", jReservedPacket);
		temp.add("b0001xx00", jReservedPacket);
		temp.add("b00110x00", jReservedPacket);
		temp.add("b00111100", jVMIDPacket);
		temp.add("b0011x000", jReservedPacket);
		temp.add("b00A0SS10", jNormalData);
		temp.add("b0101xx10", jReservedPacket);
		temp.add("b01000x10", jTimestampPacket);
		temp.add("b010x1x10", jReservedPacket);
		temp.add("b01100010", jDataSuppressed);
		temp.add("b01100110", jIgnorePacket);
		temp.add("b011A1010", jValueNotTraced);
		temp.add("b01101110", jContextPacket);
		// Exception exit and entry markers
		temp.add("b01110110", jExceptionExit);
		temp.add("b01111110", jExceptionEntry);
		
		temp.add("b01110010", jReservedPacket); // treated as a reserved packet

		// Without cycle accuracy, format 1 carries a 4-bit E count and format 2 two atoms; the
		// remaining 1xxxxx10 shapes are reserved.
		mNonCycleAccuratePHeaders = new BitPatternList();
		mNonCycleAccuratePHeaders.addAll(temp);
		mNonCycleAccuratePHeaders.add("b10EEEE00", jPHeaderFmt1EPacket);
		mNonCycleAccuratePHeaders.add("b11000000", jPHeaderFmt1NPacket);
		mNonCycleAccuratePHeaders.add("b11EEEE00", jPHeaderFmt1ENPacket);
		mNonCycleAccuratePHeaders.add("b10000010", jPHeaderFmt2EEPacket);
		mNonCycleAccuratePHeaders.add("b10000110", jPHeaderFmt2ENPacket);
		mNonCycleAccuratePHeaders.add("b10001010", jPHeaderFmt2NEPacket);
		mNonCycleAccuratePHeaders.add("b10001110", jPHeaderFmt2NNPacket);
		mNonCycleAccuratePHeaders.add("b1001xx10", jReservedPacket);
		mNonCycleAccuratePHeaders.add("b101xxx10", jReservedPacket);
		mNonCycleAccuratePHeaders.add("b11xxxx10", jReservedPacket);

		// Cycle-accurate mode shortens the format-1 E count to 3 bits and adds formats 3 and 4,
		// each consumed by a matching case in read.
		mCycleAccuratePHeaders = new BitPatternList();
		mCycleAccuratePHeaders.addAll(temp);
		mCycleAccuratePHeaders.add("b10000000", jReservedPacket);
		mCycleAccuratePHeaders.add("b11000000", jPHeaderFmt1NCAPacket);
		mCycleAccuratePHeaders.add("b100EEE00", jPHeaderFmt1ECAPacket);
		mCycleAccuratePHeaders.add("b110EEE00", jPHeaderFmt1ENCAPacket);
		mCycleAccuratePHeaders.add("b10000010", jPHeaderFmt2EECAPacket);
		mCycleAccuratePHeaders.add("b10000110", jPHeaderFmt2ENCAPacket);
		mCycleAccuratePHeaders.add("b10001010", jPHeaderFmt2NECAPacket);
		mCycleAccuratePHeaders.add("b10001110", jPHeaderFmt2NNCAPacket);
		mCycleAccuratePHeaders.add("b101WWW00", jPHeaderFmt3WCAPacket);
		mCycleAccuratePHeaders.add("b111WWW00", jPHeaderFmt3ECAPacket);
		mCycleAccuratePHeaders.add("b10010010", jPHeaderFmt4ECAPacket);
		mCycleAccuratePHeaders.add("b10010110", jPHeaderFmt4NCAPacket);
		mCycleAccuratePHeaders.add("b10011x10", jReservedPacket);
		mCycleAccuratePHeaders.add("b101xxx10", jReservedPacket);
		mCycleAccuratePHeaders.add("b11xxxx10", jReservedPacket);
	}

	// EXCEPTIONS
	private static final int NO_EXCEPTION = 0;
	private static final int HALTEXCP = 1;
	private static final int SECUREMON = 2;
	private static final int HYPERVISOR_ENTRY = 3;
	private static final int ASYNC_DATA_ABORT = 4;
	private static final int JAZELLE_OR_THUMBEE = 5;
	/**
	 * Exception codes: branchPacket builds 8..15 as PROCESSOR_RESET plus three address bits, so
	 * bits 001 give 9 (UNDEF) and 111 give 15 (FIQ). Codes from exception bytes are passed through
	 * unchanged.
	 */
	private static final int PROCESSOR_RESET = 8;
	private static final int UNDEF = 9;
	private static final int SWIEXCP = 10;
	private static final int PABORT = 11;
	private static final int DABORT = 12;
	private static final int IMPRECISE = 13;
	private static final int IRQ = 14;
	private static final int FIQ = 15;

	/**
	 * Passed to findASync when process is asked to synchronise first.
	 */
	private static final int ASYNC_ZERO_COUNT = 5;

	// -------------------------------------------------------------------------
	// CONSTRUCTORS
	// -------------------------------------------------------------------------

	public TraceDecoderETM3X(TraceCallbacks callbacks,
			ITraceCollector idleTraceCollector, IARMCoreTraceSource core, IArchitecture iface) {
		super(callbacks, idleTraceCollector, core, iface);
		assert mTraceSource instanceof IETMTraceSource;
		// Assertions may be disabled, so a source of another type fails here with a
		// ClassCastException.
		IETMTraceSource etm = (IETMTraceSource) mTraceSource;

		mETMHeaderType = new byte[256];
		// These options are read once per decoder; the data flags are not reassigned anywhere in
		// this class.
		mAlternativeBranchPacketEncoding = etm.hasAlternativeBranchPacketEncoding();
		mDataAddressTraceEnabled = etm.dataAddressTraceEnabled();
		mDataValueTraceEnabled = etm.dataValueTraceEnabled();
		mDataOnlyMode = etm.dataOnlyModeEnabled();
		assert mMajorVersion == 3;
		mETMv35 = (mMajorVersion == 3) && (mMinorVersion == 5);
		mETMv33andLater = (mMajorVersion == 3) && (mMinorVersion >= 3);
		// The pattern set depends on whether the trace is cycle accurate, so one decoder instance
		// handles only one mode.
		BitPatternList headers = mCycleAccurate ? mCycleAccuratePHeaders
				: mNonCycleAccuratePHeaders;
		// Example: header 0x3C (b00111100) matches jVMIDPacket, but on v3.0 to v3.4 it is stored
		// as jReservedPacket, so read throws and the decoder resyncs.
		for (int code = 0; code < 256; code++) {
			int key = headers.findKey(code);
			switch (key) {
			case -1:
				// unknown packets are treated as reserved packets and an error
				// is raised
				key = jReservedPacket;
				break;
			case jTimestampPacket:
			case jVMIDPacket:
				if (!mETMv35) {
					key = jReservedPacket;
				}
				break;
			}

			// All ids are at most 40, so the byte cast keeps the value.
			mETMHeaderType[code] = (byte) key;
		}
	}

	// -------------------------------------------------------------------------
	// API
	// -------------------------------------------------------------------------

	@Override
	protected void process(boolean sync) throws TraceDecodeStopException {
		// A-sync search runs before decoding so the reader starts on a packet boundary.
		if (sync) {
			findASync(ASYNC_ZERO_COUNT);
		}

		// Reset so a cancel bit in this pass cannot reach a record from a previous one.
		mPreviousInstructionRecord = null;
		// flush runs even when a TraceDecodeStopException ends the loop.
		try {
			processRecords();
		} finally {
			flush();
		}
	}

	// -------------------------------------------------------------------------
	// HELPER METHODS
	// -------------------------------------------------------------------------

	@Override
	protected void clearDecodeState() {
		// Base state is cleared first; only the data-address accumulator, its width and the
		// endianness are owned here.
		super.clearDecodeState();

		mDataAddress = 0;
		mEndianness = TraceRecordDataTrace.Endian.LITTLE;
		mDataAddressBitsReceived = 0;
	}

	private void processRecords() throws TraceDecodeStopException {
		boolean synced = false; // must not assume that sync is ready, so we
								// skip packets until an I-Sync is found
		while (true) {
			// The loop has no normal exit: it ends only when an exception other than
			// TraceCorruptedException, such as TraceDecodeStopException, propagates out.
			try {
				int ch = mIn.read();

				// read returns an int used directly as a table index.
				byte type = mETMHeaderType[ch];
				// synced is flipped before dispatch, so the I-sync header that ends skipping is
				// itself decoded by read rather than skipped.
				switch (type) {
				case jISyncPacket:
				case jISyncCycleCountPacket:
					synced = true;
				}

				if (synced) {
					read(ch);
				} else {
					skip(ch);
				}

			} catch (TraceCorruptedException e) {
				// skip cannot throw TraceCorruptedException, so only a decoded packet gets here;
				// after the error record and state reset every packet is skipped until the next
				// I-sync.
				flush();
				addTraceRecord(new TraceErrorRecord(e));
				// force resync if corrupted
				clearDecodeState();
				synced = false;
			}
		}
	}

	/**
	 * Decodes the packet starting with the given header byte, reading any
	 * further packet bytes from the trace reader.
	 *
	 * @throws TraceDecodeStopException
	 * @throws TraceCorruptedException
	 */
	@SuppressWarnings("fallthrough")
	public void read(int ch) 
			throws TraceCorruptedException, TraceDecodeStopException {
		// Cycle-accurate atom cases add cycles before each atom so the cycles land on the pending
		// record that the atom emits.
		switch (mETMHeaderType[ch]) {
		case jPHeaderFmt1ECAPacket: {
			// E count from header bits 4:2; for example 0x8C gives (0x8C >> 2) & 7 = 3, so three
			// cycles and three E atoms.
			int ecnt = (ch >> 2) & 7;
			while (ecnt > 0) {
				ecnt--;
				addCycles(1);
				atomE();
			}
			break;
		}
		case jPHeaderFmt1NCAPacket:
			addCycles(1);
			atomN();
			break;
		// Same E run as above, followed by one N atom with its own cycle.
		case jPHeaderFmt1ENCAPacket: {
			int ecnt = (ch >> 2) & 7;
			while (ecnt > 0) {
				ecnt--;
				addCycles(1);
				atomE();
			}
			addCycles(1);
			atomN();
			break;
		}
		// Format 2 adds one cycle for the pair, which goes on the first atom's record.
		case jPHeaderFmt2EECAPacket:
			addCycles(1);
			atomE();
			atomE();
			break;
		case jPHeaderFmt2ENCAPacket:
			addCycles(1);
			atomE();
			atomN();
			break;
		case jPHeaderFmt2NECAPacket:
			addCycles(1);
			atomN();
			atomE();
			break;
		case jPHeaderFmt2NNCAPacket:
			addCycles(1);
			atomN();
			atomN();
			break;
		// Header bits 4:2 plus one: field 0 adds 1 cycle, field 7 adds 8, followed by one E atom.
		case jPHeaderFmt3ECAPacket:
			addCycles(((ch >> 2) & 7) + 1);
			atomE();
			break;
		// Wait cycles only; no atom is produced and the cycles stay on the pending record.
		case jPHeaderFmt3WCAPacket:
			addCycles(((ch >> 2) & 7) + 1);
			break;
		// Format 4 gives an atom with no cycle count.
		case jPHeaderFmt4ECAPacket:
			atomE();
			break;
		case jPHeaderFmt4NCAPacket:
			atomN();
			break;
		// Non-cycle-accurate count uses 4 bits: 0xBC gives (0xBC >> 2) & 0xF = 15 E atoms, and
		// 0x80 gives none.
		case jPHeaderFmt1EPacket: {
			int ecnt = (ch >> 2) & 0xf;
			while (ecnt > 0) {
				ecnt--;
				atomE();
			}
			break;
		}
		case jPHeaderFmt1NPacket:
			atomN();
			break;
		case jPHeaderFmt1ENPacket: {
			int ecnt = (ch >> 2) & 0xf;
			while (ecnt > 0) {
				ecnt--;
				atomE();
			}
			atomN();
			break;
		}
		case jPHeaderFmt2EEPacket:
			atomE();
			atomE();
			break;
		case jPHeaderFmt2ENPacket:
			atomE();
			atomN();
			break;
		case jPHeaderFmt2NEPacket:
			atomN();
			atomE();
			break;
		case jPHeaderFmt2NNPacket:
			atomN();
			atomN();
			break;

		// true means decode and emit records; skip passes false to consume the same bytes
		// silently.
		case jNormalData:
			normalDataPacket(ch, true);
			break;
		case jOutOfOrderData:
			outOfOrderData(ch, true);
			break;
		case jOutOfOrderPlaceholder:
			outOfOrderPlaceholder(ch, true);
			break;
		// Status-only data packets: no payload is read and the record is not flagged as a data
		// error.
		case jStoreFailed:
			addDataTraceRecord(Messages.DATA_STORE_FAILED.getLocalisedValue(), false);
			break;
		case jDataSuppressed:
			addDataTraceRecord(Messages.DATA_SUPPRESSED.getLocalisedValue(), false);
			break;
		case jValueNotTraced:
			valueNotTraced(ch, true);
			break;

		case jIgnorePacket:
			break;

		// Reserved headers, including every byte no pattern matched, abort the packet;
		// processRecords then forces a resync.
		case jReservedPacket:
			throw new TraceCorruptedException(
					Messages.ETM_V3_RESERVED_PACKET_ENCOUNTERED.getLocalisedValue(), mIn,
					TraceErrorCode.TR_E3_1);

		case jBranchPacket:
			branchPacket(ch);
			break;

		// When the rest of the A-sync sequence is absent, only the header byte has been consumed.
		case jASyncPacket:
			if (!asyncPacket())
				return;
			break;

		case jISyncCycleCountPacket:
			isyncCycleCountPacket();
			break;

		case jISyncPacket:
			isyncPacket();
			break;
			
		case jTriggerPacket:
			setTrigger();
			break;

		case jTimestampPacket:
			timeStampPacket();
			break;

		case jContextPacket:
			readContextID();
			break;

		// A VMID packet carries one payload byte after the header.
		case jVMIDPacket:
			setVMID(mIn.read());
			break;
			
		// Exception markers only add an info record; instruction state is not changed.
		case jExceptionEntry:
			flush();
			addTraceRecord(new TraceInfoRecord(Messages.EXCEPTION_ENTRY.getLocalisedValue()));
			break;

		case jExceptionExit:
			flush();
			addTraceRecord(new TraceInfoRecord(Messages.RETURN_FROM_EXCEPTION.getLocalisedValue()));
			break;

		// The cycle count uses the same variable-length encoding as the I-sync cycle-count prefix.
		case jCycleCount:
			addCycles(readCycleCount());
			break;

		default:
			throw new TraceCorruptedException(
					Messages.ETM_V3_UNKNOWN_PACKET_ENCOUNTERED.getLocalisedValue(), mIn,
					TraceErrorCode.TR_E3_2);
		}
	}

	/** Emits the pending instruction record for the current instruction. */
	private void addRecord() throws TraceDecodeStopException {
		// An explicit check so the failure happens before mTraceRecord is touched; processRecords
		// does not catch it.
		if (mCurrentInstruction == null) {
			throw new NullPointerException();
		}

		// Whatever was set on the pending record, such as failure, is emitted with the instruction
		// attached.
		mTraceRecord.setInstruction(mCurrentInstruction);

		flush();

		addTraceRecord(mTraceRecord);

		// The emitted record is kept for a later cancelling branch and replaced by a fresh one, so
		// nothing carries into the next instruction.
		mPreviousInstructionRecord = mTraceRecord;
		mTraceRecord = new TraceInstructionRecord();
	}

	@SuppressWarnings("unused")
	private void totalInstrs(int n) {

	}

	private void atomE() throws TraceDecodeStopException {
		// An instruction marked to discard its atom produces no record, but pass() still runs for
		// it.
		if (!mCurrentInstruction.isDiscardAtom()) {
			addRecord();
		}
		pass();
	}

	private void atomN() throws TraceCorruptedException, TraceDecodeStopException {
		// Failure is set before addRecord so the emitted record carries it; N atoms are never
		// discarded.
		mTraceRecord.setFailed();
		addRecord();
		fail();
	}

	private void indirect(int nextAddress) {
		// Only the current instruction changes; the instruction set must already be set by the
		// caller.
		mCurrentInstruction = getInstructionRecord(nextAddress);
	}

	/**
	 * Skips over the packet starting with the given header byte without
	 * producing any trace records; used until the decoder is synchronised.
	 */
	@SuppressWarnings("fallthrough")
	public void skip(int ch) throws TraceDecodeStopException {
		// Consumes each packet's payload so the next read lands on a header. P-headers carry none,
		// and kinds with no case, such as reserved, trigger or exception markers, consume only the
		// header and raise no error.
		int type = mETMHeaderType[ch];
		switch (type) {

		case jNormalData:
			normalDataPacket(ch, false);
			break;

		case jOutOfOrderData:
			outOfOrderData(ch, false);
			break;

		case jOutOfOrderPlaceholder:
			outOfOrderPlaceholder(ch, false);
			break;
			
		case jValueNotTraced:
			valueNotTraced(ch, false);
			break;
			
		case jPHeaderFmt1ECAPacket:
			totalInstrs((ch >> 2) & 7);
			break;

		case jPHeaderFmt1NCAPacket:
			totalInstrs(1);
			break;

		case jPHeaderFmt1ENCAPacket:
			totalInstrs(((ch >> 2) & 7) + 1);
			break;

		case jPHeaderFmt2EECAPacket:
		case jPHeaderFmt2ENCAPacket:
		case jPHeaderFmt2NECAPacket:
		case jPHeaderFmt2NNCAPacket:
			totalInstrs(2);
			break;

		case jPHeaderFmt3ECAPacket:
			totalInstrs(1);
			break;

		case jCycleCount:
			skipCycleCount();
			break;

		case jPHeaderFmt4ECAPacket:
		case jPHeaderFmt4NCAPacket:
			totalInstrs(1);
			break;

		case jPHeaderFmt1EPacket:
			totalInstrs((ch >> 2) & 0xf);
			break;

		case jPHeaderFmt1NPacket:
			totalInstrs(1);
			break;

		case jPHeaderFmt1ENPacket:
			totalInstrs(((ch >> 2) & 0xf) + 1);
			break;

		case jPHeaderFmt2EEPacket:
		case jPHeaderFmt2ENPacket:
		case jPHeaderFmt2NEPacket:
		case jPHeaderFmt2NNPacket:
			totalInstrs(2);
			break;

		// Uses the same continuation rules as branchPacket, but never throws on reserved
		// encodings.
		case jBranchPacket:
			ch = skipBranchPacket(ch);
			break;

		case jISyncPacket:
			skipISync();
			break;

		case jISyncCycleCountPacket:
			skipCycleCount();
			skipISync();
			break;

		// A shorter test than asyncPacket's, which also requires peek(0) and peek(-1) to be zero.
		case jASyncPacket:
			if (mIn.peek(4) == 0x80 && mIn.peek(3) == 0 && mIn.peek(2) == 0
					&& mIn.peek(1) == 0) {
				mIn.advance(5); // skip over all zeros and the 0x80.
			}
			// If the above did not happen this means the async packet
			// didn't line up properly, which might happen when
			// looking for the next async packet.
			break;

		case jTimestampPacket:
			skipTimeStampPacket();
			break;

		// Only the VMID payload byte is consumed.
		case jVMIDPacket:
			mIn.advance(1);
			break;
			
		case jContextPacket:
			skipContextID();
			break;
		}
	}

	public int skipBranchPacket(int ch) throws TraceDecodeStopException {
		// Counts bytes while bit 7 continues, up to five; for example header 0x81 followed by 0x05
		// ends with n = 2.
		int n = 1;
		while (bit(7, ch) && (n < 5)) {
			ch = mIn.read();
			n++;
		}
		// exception information bytes follow
		if (((mAlternativeBranchPacketEncoding && n > 1) || (n == 5))
				&& !bit(7, ch) && bit(6, ch)) {
			// Exception bytes follow when the final byte has bit 7 clear and bit 6 set, after a
			// fifth byte or, with the alternative encoding, after any second or later byte.
			ExceptionBytes.skip(mIn);
		}
		return ch;
	}

	private void skipISync() throws TraceDecodeStopException {
		skipContextID();
		// Layout mirrors isyncPacket: information byte, four address bytes unless data-only, then
		// an extra address field when bit 7 is set.
		int ch = mIn.read();
		boolean delay = bit(7, ch);
		if (!mDataOnlyMode) {
			mIn.advance(4);
		}
		if (delay) {
			skipBranchAddress();
		}
	}

	private void skipCycleCount() throws TraceDecodeStopException {
		// Up to five bytes, each read only if the previous one had bit 7 set; the values are
		// discarded.
		int ch = mIn.read();
		if (bit(7, ch)) {
			ch = mIn.read();
			if (bit(7, ch)) {
				ch = mIn.read();
				if (bit(7, ch)) {
					ch = mIn.read();
					if (bit(7, ch)) {
						ch = mIn.read();
					}
				}
			}
		}
	}

	private void skipBranchAddress() throws TraceDecodeStopException {
		// Same five-byte continuation shape as the cycle count; used for the field flagged by bit
		// 7 of the I-sync information byte.
		int ch = mIn.read();
		if (bit(7, ch)) {
			ch = mIn.read();
			if (bit(7, ch)) {
				ch = mIn.read();
				if (bit(7, ch)) {
					ch = mIn.read();
					if (bit(7, ch)) {
						ch = mIn.read();
					}
				}
			}
		}
	}
	
	@SuppressWarnings("fallthrough")
	private void branchPacket(int ch) throws TraceDecodeStopException,
			TraceCorruptedException {
		// type and cancel come from a fifth-byte exception form or, when h_bit is set, from the
		// exception bytes.
		int type = NO_EXCEPTION;
		boolean cancel = false;
		boolean h_bit = false; // exception information bytes follow
		int n = 1;
		// The header supplies address bits 6:1 as the low six bits of pack; bits tracks how many
		// address bits have been gathered.
		int pack = field(6, 1, ch);
		int bits = 6;
		boolean c = bit(7, ch);
		// Each later byte is merged above the bits already gathered; break statements below leave
		// this loop from the fifth byte.
		while (c && (n < 5)) {
			ch = mIn.read();
			c = bit(7, ch);
			n++;
			if (n == 5) {
				// Exception form: ARM state, three address bits, cancel in bit 6 and a 3-bit
				// exception class in bits 5:3.
				if (c) { // 5th byte carries an exception type
					mInstructionSet = InstructionSet.ARM;
					pack |= field(2, 0, ch) << bits;
					bits += 3;
					cancel = bit(6, ch);
					int eee = field(5, 3, ch);
					switch (eee) {
					case 0:
						// pack & 7 are the header's address bits 3:1, so this gives codes 8 to 15.
						type = PROCESSOR_RESET;
						type += pack & 7;
						break;
					case 1:
						type = IRQ;
						break;
					case 2: // Reserved
					case 3: // Reserved
						throw new TraceCorruptedException(
								Messages.RESERVED_EEE_FIELD_IN_BRANCH_PACKET
										.getLocalisedValue(), mIn, TraceErrorCode.TR_E3_4);
					case 4:
						throw new TraceCorruptedException(
								Messages.JAZELLE_TRACE_NOT_SUPPORTED_BY_DECODER
										.getLocalisedValue(), mIn, TraceErrorCode.TR_E3_5);
					case 5:
						type = FIQ;
						break;
					case 6:
						type = DABORT;
						break;
					case 7:
						type = HALTEXCP;
						break;
					}
					break;
				}
				// Otherwise the fifth byte carries the exception-bytes flag, and the first of bits
				// 5, 4 or 3 that is set selects Jazelle, Thumb or ARM with 5, 4 or 3 address bits.
				h_bit = bit(6, ch);
				if (bit(5, ch)) {
					mInstructionSet = InstructionSet.JAZELLE;
					pack |= field(4, 0, ch) << bits;
					bits += 5;
					break;
				}
				if (bit(4, ch)) {
					mInstructionSet = InstructionSet.THUMB;
					pack |= field(3, 0, ch) << bits;
					bits += 4;
					break;
				}
				if (bit(3, ch)) {
					mInstructionSet = InstructionSet.ARM;
					pack |= field(2, 0, ch) << bits;
					bits += 3;
					break;
				}
				throw new TraceCorruptedException(
						Messages.RESERVED_ENCODING_IN_EXCEPTION_INFO_FIELD
								.getLocalisedValue(), mIn,
						TraceErrorCode.TR_E3_6);
			} else {
				// Normal case for non-final byte
				if (!c && mAlternativeBranchPacketEncoding) {
					// Alternative encoding: a last byte before the fifth gives 6 address bits and
					// uses bit 6 as the exception-bytes flag.
					pack |= field(5, 0, ch) << bits;
					bits += 6;
					h_bit = bit(6, ch);
					continue;
				}
				// Common case
				pack |= field(6, 0, ch) << bits;
				// Bytes two to four normally give 7 address bits each.
				bits += 7;
				continue;
			}
		}
		// Amount of the address to update depends on processor state:
		switch (mInstructionSet) {
		// The packet omits the alignment bits, so the count and value are shifted by the state's
		// alignment; each full path reaches exactly 32 bits, for example 6+21+3+2 for ARM.
		case ARM:
			bits += 2;
			pack <<= 2; // word aligned
			break;
		case THUMB:
		case THUMBEE:
			bits += 1;
			pack <<= 1; // half-word aligned
			break;
		case JAZELLE:
			break;
		default:
			throw new TraceCorruptedException(
					Messages.UNEXPECTED_PROCESSOR_STATE.getLocalisedValue(), mIn, TraceErrorCode.TR_E3_7);
		}
		// Mask covering the address bits supplied by this packet.
		int m = 0xffffffff >>> (32 - bits);
		// Only the low bits sent replace the previous address. Example: ARM, bytes 0x85 then 0x03
		// give pack 0xC2 and 13 bits, then 0x308 and 15 bits, so the low 15 bits become 0x308.
		int address = mBranchAddress;
		address &= ~m;
		address |= pack & m;
		mBranchAddress = address;
		
		// Exception bytes override type and cancel; the current hypervisor mode is passed in so it
		// is kept when the bytes do not carry it.
		if (h_bit) {
			ExceptionBytes bytes = ExceptionBytes.read(mIn, mHypervisorMode);
			mAlternateInstructionSet = bytes.mAltIS;
			type = bytes.mType;
			cancel = bytes.mCancel;
			mNonSecure = bytes.mNonSecure;
			mHypervisorMode = bytes.mHypervisor;
		}

		/*
		 * We need to work out whether we should be using THUMBEE state rather
		 * than THUMB state.
		 */
		if (mAlternateInstructionSet) {
			if (mInstructionSet == InstructionSet.THUMB) {
				mInstructionSet = InstructionSet.THUMBEE;
			}
		} else {
			if (mInstructionSet == InstructionSet.THUMBEE) {
				mInstructionSet = InstructionSet.THUMB;
			}
		}
		
		// Looked up for every branch, but only used when an exception is reported.
		ITraceException exception = getTraceException(type);
		
		// A cancelling branch marks the previously traced instruction as
		// cancelled.
		if (cancel && (mPreviousInstructionRecord != null)) {
			mPreviousInstructionRecord.setCanceled();
		}

		// Exception records are added before the current instruction changes to the branch target.
		flush();

		if (type != NO_EXCEPTION) {
			addTraceRecord(new TraceExceptionRecord(exception));
		}

		// A halt exception with a zero target leaves the decoder on the non-profiled instruction
		// with an unknown instruction set until the next address arrives.
		if (type == HALTEXCP && address == 0) {
			mCurrentInstruction = mNonprofiled;
			mInstructionSet = InstructionSet.UNKNOWN;
		} else {
			indirect(address);
		}
	}

	/**
	 * Checks for the rest of an A-Sync sequence after its header byte and
	 * skips it if present.
	 *
	 * @return whether it was async or not
	 * @throws TraceDecodeStopException
	 */
	private boolean asyncPacket() throws TraceDecodeStopException {
		// On a mismatch nothing beyond the header byte is consumed, and read returns without a
		// record.
		if (mIn.peek(4) == 0x80 && mIn.peek(3) == 0 && mIn.peek(2) == 0
				&& mIn.peek(1) == 0 && mIn.peek(0) == 0 && mIn.peek(-1) == 0) {
			mIn.advance(5); // skip over all zeros and the 0x80.
			return true;
		}

		return false;
	}

	private void isyncCycleCountPacket() throws TraceDecodeStopException,
			TraceCorruptedException {
		// The cycle count comes before the I-sync body and is added before that body is decoded.
		int cycles = readCycleCount();
		addCycles(cycles);
		isyncPacket();
	}

	private int readCycleCount() throws TraceDecodeStopException,
			TraceCorruptedException {
		int cycles = 0;
		int ch = mIn.read();
		// Little-endian 7-bit groups: 0x85 0x01 gives 5 | 1 << 7 = 133. A fifth byte adds 4 bits
		// at bit 28, so a set bit 3 there makes the int negative.
		cycles = field(6, 0, ch);
		if (bit(7, ch)) {
			ch = mIn.read();
			cycles |= field(6, 0, ch) << 7;
			if (bit(7, ch)) {
				ch = mIn.read();
				cycles |= field(6, 0, ch) << 14;
				if (bit(7, ch)) {
					ch = mIn.read();
					cycles |= field(6, 0, ch) << 21;
					if (bit(7, ch)) {
						ch = mIn.read();
						cycles |= field(3, 0, ch) << 28;
					}
				}
			}
		}
		return cycles;
	}

	private void isyncPacket() throws TraceDecodeStopException,
			TraceCorruptedException {
		// When context IDs are enabled their bytes come before the information byte, but the ID is
		// applied only after the reason is handled.
		long contextID = 0;
		if (mContextIDsEnabled) {
			contextID = readContextIDBytes();
		}
		int address = 0;
		int reason;
		// Information byte: bit 7 extra address field, bits 6:5 reason, bit 4 J, bit 3 non-secure,
		// bit 2 alternative set, bit 1 hypervisor, bit 0 always 1.
		int info = mIn.read();

		reason = field(6, 5, info);
		boolean jBit = bit(4, info);
		mNonSecure = bit(3, info);
		// On v3.5 the hypervisor bit is taken; on other versions mHypervisorMode keeps its
		// previous value.
		if (mETMv33andLater)
			mAlternateInstructionSet = bit(2, info);
		else
			mAlternateInstructionSet = false;
		if (mETMv35)
			mHypervisorMode = bit(1, info);
		// The throw comes before the address is read, so the remaining bytes are left for the skip
		// loop after resync.
		if (bit(0, info) == false) {
			throw new TraceCorruptedException(
					Messages.UNEXPECTED_I_SYNC_INFO_BIT_0.getLocalisedValue(), mIn, TraceErrorCode.TR_E3_8);
		}

		// Bit 0 of the address is the Thumb bit; it is cleared before the address is stored.
		// Data-only traces carry no address.
		if (!mDataOnlyMode) {
			address = mIn.readInt();
			boolean tBit = bit(0, address);
			address &= ~1; /* clear T bit */
			setInstructionSet(jBit, mAlternateInstructionSet, tBit);
			mBranchAddress = address;
		}
		if (bit(7, info)) {
			skipBranchAddress();
		}
		
		/*
		 * I-Sync reason: 1 = tracing enabled, 2 = FIFO overrun, 3 = exit from
		 * debug. For these the pending instruction record is discarded.
		 */
		boolean discardCurrentRecord = false;
		switch (reason) {
		case 0:
			break;
		case 1:
			// Cycles already on the pending record are reported as a tracing-disabled count before
			// it is discarded below.
			int cycles = mTraceRecord.getCycles();
			if (cycles > 0) {
				addTraceRecord(new TraceRecordCycleCount(cycles,
						Messages.TRACING_DISABLED.getLocalisedValue()));
			}
			addTraceRecord(new TraceInfoRecord(Messages.TRACING_ENABLED.getLocalisedValue()));
			discardCurrentRecord = true;
			break;
		case 2:
			addTraceRecord(new TraceWarningRecord(Messages.FIFO_OVERRUN.getLocalisedValue()));
			discardCurrentRecord = true;
			break;
		case 3:
			addTraceRecord(new TraceInfoRecord(Messages.EXIT_FROM_DEBUG.getLocalisedValue()));
			discardCurrentRecord = true;
			break;
		}

		// Dropping the pending record also drops any cycles or failure already set on it.
		if (discardCurrentRecord) {
			mTraceRecord = new TraceInstructionRecord();
		}

		if (mContextIDsEnabled) {
			setContextID(contextID);
		}
		
		// In data-only mode the current instruction is left unchanged.
		if (!mDataOnlyMode) {
			indirect(address);
		}
	}

	private void setInstructionSet(boolean jBit, boolean alternateInstructionSet, boolean tBit)
			throws TraceCorruptedException {
		// J set is always an error; T set gives THUMBEE or THUMB; T clear gives ARM unless the
		// alternative bit is set.
		if (jBit) {
			if (alternateInstructionSet) {
				throw new TraceCorruptedException(
						Messages.RESERVED_INSTRUCTION_SET_ENCODING
								.getLocalisedValue(), mIn, TraceErrorCode.TR_E3_9);
			} else {
				throw new TraceCorruptedException(
						Messages.JAZELLE_TRACE_NOT_SUPPORTED.getLocalisedValue(), mIn, TraceErrorCode.TR_E3_10);
			}
		} else if (tBit) {
			if (alternateInstructionSet) {
				mInstructionSet = InstructionSet.THUMBEE;
			} else {
				mInstructionSet = InstructionSet.THUMB;
			}
		} else {
			if (alternateInstructionSet) {
				throw new TraceCorruptedException(
						Messages.RESERVED_INSTRUCTION_SET_ENCODING
								.getLocalisedValue(), mIn, TraceErrorCode.TR_E3_11);
			} else {
				mInstructionSet = InstructionSet.ARM;
			}
		}
	}

	private void processDataAddress(boolean processRecord) throws TraceDecodeStopException {
		// Address groups of 7 bits, little-endian, continue while bit 7 is set; the fifth byte
		// ends the field whatever its bit 7.
		int address = 0;
		int l = 0; // number of address bits read so far, capped at 32
		boolean keepReading = true;
		boolean hpbit = false;
		while (keepReading) {
			int b = mIn.read();
			// Example: 0x92 then 0x03 gives 0x12 | 3 << 7 = 0x192 with l = 14.
			address |= field(6, 0, b) << l;
			l += 7;
			// The fifth byte would bring l to 35; capping at 32 keeps the mask valid, and its bit
			// 4 gives the endianness.
			if (l >= 32) {
				l = 32;
				keepReading = false;
				hpbit = bit(4, b);
			} else
				keepReading = bit(7, b);
		}

		if (processRecord) {
			// The long shift keeps l = 32 valid and yields an all-ones mask, so a full address
			// replaces every bit.
			final int m = (int) (0xFFFFFFFFL >>> (32 - l));
			mDataAddress &= ~m;
			mDataAddress |= address & m;
			if (l == 32)
				mEndianness = hpbit ? TraceRecordDataTrace.Endian.BIG : TraceRecordDataTrace.Endian.LITTLE;
			// Width only grows until clearDecodeState resets it.
			if (l > mDataAddressBitsReceived)
				mDataAddressBitsReceived = l;
		}
	}

	/**
	 * <pre>
	 * Header 00A0SS10
	 *   A   bit 5     an address follows the header
	 *   SS  bits 3:2  size code; the value is (1 << SS) >> 1 bytes long
	 * </pre>
	 */
	private void normalDataPacket(int ch, boolean processRecord) throws TraceDecodeStopException {
		// The access index is reset whenever A is set, even when address tracing is off and no
		// address bytes are read.
		boolean containsAddress = bit(5, ch);
		boolean processAddress = containsAddress && mDataAddressTraceEnabled;
		
		int dataLength = field(3, 2, ch);
		// SS codes 0, 1, 2, 3 give 0, 1, 2 and 4 value bytes.
		int dataSize = (1 << dataLength) >> 1;

		if (containsAddress) {
			mDataAccessIndex = 0;
		} else {
			++mDataAccessIndex;
		}

		if (processAddress) {
			processDataAddress(processRecord);
		}
		// Value bytes are consumed only when value tracing is on; the skip path advances over them
		// without decoding.
		if (mDataValueTraceEnabled) {
			if (!processRecord) {
				mIn.advance(dataSize);
			} else {
				int value = readDataValueInt(dataSize);

				if (processAddress)
					flush();
				if (processAddress) {
					// An address record always comes before the value record of the same access.
					TraceRecordDataTrace addressRecord = new TraceRecordDataTrace.DataAddress(
							mDataAddress, 32, mDataAddressBitsReceived,
							mEndianness, 0, -1, 0,
							mIn.getApproximateBufferPosition());
					addTraceRecord(addressRecord);
					TraceRecordDataTrace.DataValue dataValue = 
							new TraceRecordDataTrace.DataValue(value, mDataAccessIndex, mIn.getApproximateBufferPosition());
					addTraceRecord(dataValue);
				} else {
					flush();
					TraceRecordDataTrace.DataValue dataValue = 
							new TraceRecordDataTrace.DataValue(value, mDataAccessIndex, mIn.getApproximateBufferPosition());
					addTraceRecord(dataValue);
				}
			}
		} else if (processRecord) {
			// Without value tracing the record holds only the access index.
			if (processAddress) {
				flush();
				TraceRecordDataTrace addressRecord = new TraceRecordDataTrace.DataAddress(
						mDataAddress, 32, mDataAddressBitsReceived,
						mEndianness, 0, -1, 0,
						mIn.getApproximateBufferPosition());
				addTraceRecord(addressRecord);
				TraceRecordDataTrace.DataValue data = 
						new TraceRecordDataTrace.DataValue(mDataAccessIndex, mIn.getApproximateBufferPosition());
				addTraceRecord(data);
			} else {
				TraceRecordDataTrace.DataValue data = 
						new TraceRecordDataTrace.DataValue(mDataAccessIndex, mIn.getApproximateBufferPosition());
				flush();
				addTraceRecord(data);
			}
		}
	}
	
	private int readDataValueInt(final int dataLength) throws TraceDecodeStopException {
		// Little-endian: bytes 0x34 0x12 give 0x1234, and size 0 gives 0.
		int value = 0;
		for (int i = 0; i < dataLength; i++) {
			int bytei = mIn.read();
			value |= (bytei << (i * 8));
		}
		return value;
	}
	
	/**
	 * <pre>
	 * Header 01A1TT00
	 *   A   bit 5     an address follows the header
	 *   TT  bits 3:2  tag value
	 * </pre>
	 */
	private void outOfOrderPlaceholder(int ch, boolean processRecord) throws TraceDecodeStopException {
		// Like normal data, but a record carries the tag instead of a value.
		boolean containsAddress = bit(5, ch);
		boolean processAddress = containsAddress && mDataAddressTraceEnabled;
		int tagValue = field(3, 2, ch);
		
		if (containsAddress) {
			mDataAccessIndex = 0;
		}
		else {
			++mDataAccessIndex;
		}

		if (processAddress) {
			processDataAddress(processRecord);
		}

		if (processRecord) {
			if (processAddress) {
				flush();
				TraceRecordDataTrace addressRecord = new TraceRecordDataTrace.DataAddress(
						mDataAddress, 32, mDataAddressBitsReceived,
						mEndianness, -1, tagValue, mDataAccessIndex, mIn.getApproximateBufferPosition());
				addTraceRecord(addressRecord);
			} else {
				flush();
				// Without an address the record gets a zero address and zero widths, with the tag
				// and index filled in.
				TraceRecordDataTrace addressRecord = new TraceRecordDataTrace.DataAddress(
						0L, 0, 0, mEndianness, -1, tagValue,
						mDataAccessIndex, mIn.getApproximateBufferPosition());
				addTraceRecord(addressRecord);
			}
		}
	}
	
	/**
	 * <pre>
	 * Header 0TT0SS00
	 *   TT  bits 6:5  tag value
	 *   SS  bits 3:2  size code; the value is (1 << SS) >> 1 bytes long
	 * </pre>
	 */
	private void outOfOrderData(int ch, boolean processRecord) throws TraceDecodeStopException {
		// This packet has no address and leaves the access index unchanged.
		int tagValue = field(6, 5, ch);
		int dataLength = field(3, 2, ch);
		int dataSize = (1 << dataLength) >> 1;

		// If value tracing is off only the header is consumed and no record is produced.
		if (mDataValueTraceEnabled) {
			if (!processRecord) {
				mIn.advance(dataSize);
			} else {
				int value = readDataValueInt(dataSize);
				TraceRecordDataTrace.DataValue data = new TraceRecordDataTrace.DataValue(value, tagValue, 32, mIn.getApproximateBufferPosition());
				flush();
				addTraceRecord(data);
			}
		}
	}
	
	/**
	 * <pre>
	 * Header 011A1010
	 *   A   bit 4     an address follows the header
	 * </pre>
	 */
	private void valueNotTraced(int ch, boolean processRecord) throws TraceDecodeStopException {
		// Here the A flag is bit 4, not bit 5 as in the other data headers.
		boolean containsAddress = bit(4, ch);
		boolean processAddress = containsAddress && mDataAddressTraceEnabled;
		
		if (containsAddress) {
			mDataAccessIndex = 0;
		} else {
			++mDataAccessIndex;
		}

		if (processAddress) {
			processDataAddress(processRecord);
		}

		if (processRecord) {
			if (processAddress) {
				flush();
				TraceRecordDataTrace addressRecord = new TraceRecordDataTrace.DataAddress(
						mDataAddress, 32, mDataAddressBitsReceived, 
						mEndianness, 0, -1, 0,
						mIn.getApproximateBufferPosition());
				addTraceRecord(addressRecord);
				TraceRecordDataTrace.DataValue data = 
						new TraceRecordDataTrace.DataValue(mDataAccessIndex, mIn.getApproximateBufferPosition());
				addTraceRecord(data);
			} else {
				flush();
				TraceRecordDataTrace.DataValue data = 
						new TraceRecordDataTrace.DataValue(mDataAccessIndex, mIn.getApproximateBufferPosition());
				addTraceRecord(data);
			}
		}
	}

	private void addDataTraceRecord(String message, boolean isDataError)
			throws TraceDecodeStopException {
		// Status messages go through the same flush-then-add order as every other record.
		flush();
		addTraceRecord(new TraceRecordDataTrace(message, isDataError));
	}
	
	/**
	 * Empty here, so the flush() calls in this class emit nothing before their records unless a
	 * subclass overrides it.
	 */
	@Override
	protected void flush() {
	}
	
	/**
	 * Holds the fields decoded from the exception bytes after a branch address: read decodes them
	 * and skip consumes the same bytes without decoding.
	 */
	private static class ExceptionBytes {

		/**
		 * The hypervisor flag starts from the caller's current mode and changes only if a second
		 * byte carries it.
		 */
		public ExceptionBytes( boolean hypervisor) {
			mHypervisor = hypervisor;
		}

		static ExceptionBytes read( TraceReader in,
			boolean hypervisorInTrace ) throws TraceDecodeStopException {
			ExceptionBytes out = new ExceptionBytes(hypervisorInTrace);
			out.read2( in);
			return out;
		}

		/**
		 * Skips the exception information bytes that follow a branch packet.
		 *
		 * @param in
		 * @throws TraceDecodeStopException
		 */
		static void skip(TraceReader in) throws TraceDecodeStopException {
			// Up to three bytes, each continuing while bit 7 is set.
			if (bit(7, in.read())) {
				// 2nd byte
				if (bit(7, in.read())) {
					// 3rd byte
					in.read();
				}
			}
		}

		/**
		 * Reads the exception information bytes that follow a branch packet.
		 */
		private void read2(TraceReader in) throws TraceDecodeStopException {
			// Example: a single byte 0x06 gives type 3 (HYPERVISOR_ENTRY), secure, no cancel and
			// no continuation.
			int ch = in.read();
			/*
			 * First byte: bit 7 continuation, bit 6 alternative instruction
			 * set, bit 5 cancel, bits 4:1 exception type, bit 0 non-secure.
			 */
			mNonSecure = bit(0, ch);
			mType = field(4, 1, ch);
			mCancel = bit(5, ch);
			mAltIS = bit(6, ch);
			if (bit(7, ch)) {
				ch = in.read();
				// A second byte with bit 6 set ends the bytes without adding type bits.
				if (bit(6, ch)) {
					assert !bit(7, ch);
					/* packet ends here. */
				} else {
					// Type bits 8:4 come from the second byte, so types can reach 9 bits; a third
					// byte is read but only checked by an assertion.
					mType |= field(4, 0, ch) << 4;
					mHypervisor = bit(5, ch);
					if (bit(7, ch)) {
						ch = in.read();
						assert bit(6, ch);
					}
				}
			}
		}

		/**
		 * These defaults hold for whatever the bytes read do not set.
		 */
		boolean mNonSecure = false;
		int mType = 0;
		boolean mCancel = false;
		boolean mAltIS;
		boolean mHypervisor = false;
	}
}
