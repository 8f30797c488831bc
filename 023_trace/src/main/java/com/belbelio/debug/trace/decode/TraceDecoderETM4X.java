/*
 * Decodes an ETMv4 instruction trace byte stream into trace records by walking the program image
 * alongside the packets. Each header byte is looked up in a 256-entry table of PacketType
 * constants built from bit patterns. Each constant either only consumes the packet's payload
 * (skip) or also updates decoder state and emits records (read). Atom, exception and Q packets
 * become P0 elements held in a circular queue until commit, cancel or mispredict packets resolve
 * them. Every record goes through a delay queue that releases it only once the instruction records
 * ahead of it are committed or cancelled, and decoding starts by finding an A-sync and a Trace
 * Info packet, repeating that search after corrupt data.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IETMv4TraceSource;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.events.trace.TraceDecodeCanceledByUserException;
import com.belbelio.debug.events.trace.TraceDecodeEndOfBufferException;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.events.trace.TraceReader;
import com.belbelio.debug.trace.BranchFutureFields;
import com.belbelio.debug.trace.decode.exceptions.TraceCorruptedException;
import com.belbelio.debug.trace.decode.exceptions.TraceErrorCode;
import com.belbelio.util.HexNumberHelper;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the state shared by the PacketType handlers: three address registers, the last context,
 * the condition keys, the P0 element queue and a delay queue of outgoing records.
 */
public class TraceDecoderETM4X extends TraceDecoderAbstract {

	/**
	 * Passed to findASync when resynchronizing; the A-sync packet accepted by processASyncPacket
	 * is eleven zero bytes (header, first payload byte and nine more) followed by 0x80.
	 */
	private static final int ASYNC_ZERO_COUNT = 11;
	/**
	 * Instruction-set encodings carried by AddressRegister: IS_ARM addresses are shifted left by 2
	 * during a partial update, IS_THUMB addresses by 1.
	 */
	private static final int IS_ARM = 0;
	private static final int IS_THUMB = 1;
	/**
	 * Atom types passed to handleAtom; handleAtom(boolean) maps true to E_ATOM, and AtomElement
	 * walks to a different kind of stop point for each.
	 */
	private static final int N_ATOM = 0;
	private static final int E_ATOM = 1;
	
	/**
	 * Only gates debugLog output to standard error.
	 */
	public static final boolean DEBUG = false;
	/**
	 * Bound used by findTraceInfo on how many packets it skips while looking for a Trace Info
	 * packet.
	 */
	private static final int MAX_TRACE_INFO_SKIP = 100;
	/**
	 * Condition keys at or above this count are treated as special by isConditionKeySpecial.
	 */
	private final int mNumConditionKeys;
	/**
	 * Modulus for the C and R condition keys; the constructor makes it at least 1, so the %
	 * operations never divide by zero.
	 */
	private final int mConditionKeyMod;
	/**
	 * Size of the circular P0 element queue and modulus for mP0Key; the constructor forces it to
	 * at least 1.
	 */
	private final int mP0KeyMax;
	/**
	 * Maximum number of uncommitted P0 elements; 0 makes emitP0Element commit each element
	 * immediately and makes cancelOne do nothing.
	 */
	private final int mMaxSpecDepth;
	private final int mNumSpecialCondKeys;
	/**
	 * When true, cycle-count packets carry no commit count: CycleCounting12 reads none and
	 * CycleCounting3 uses 0.
	 */
	private final boolean mCommOpt;
	/**
	 * Number of little-endian bytes readVMIDBytes reads for a traced VMID.
	 */
	protected final int mVMIDBytes;
	
	/**
	 * One constant per header-byte pattern. find returns the first constant in declaration order
	 * that matches, so a reserved constant declared before a wider pattern (for example
	 * ConditionalResultFormat4ReservedPacket before ConditionalResultFormat4Packet) takes those
	 * bytes. Each handler reads its payload bytes whether or not read is true, so skipping keeps
	 * the stream aligned; read only gates state changes and emitted records.
	 */
	enum PacketType {
		Extension("b00000000") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// Reads the single byte after the 0x00 header and dispatches on it: 5 overflow, 0
				// A-sync, 3 discard, 7 branch-future flush; any other value consumes only that
				// byte.
				int firstPayloadByte = decoder.mIn.read();

				switch (firstPayloadByte) {
				case 5:
					decoder.processOverflowPacket(read);
					break;
				case 0:
					decoder.processASyncPacket(read);
					break;
				case 3:
					decoder.processDiscardPacket(read);
					break;
				case 7:
					decoder.processBranchFutureFlush(read);
					break;
				default:
					// Reserved
					break;
				}
			}
		},

		TraceInfo("b00000001") {

			@Override
			public void skip(TraceDecoderETM4X decoder, int headerByte)
					throws TraceDecodeStopException {
				// Parses the same optional fields as read, each present when its payloadControl
				// bit 0 to 3 is set, but changes no decoder state.
				int payloadControl = decoder.mIn.readVariableLengthInt();

				if (bit(0,payloadControl)) {
					int info = decoder.mIn.readVariableLengthInt();
				}

				if (bit(1,payloadControl)) {
					int key = decoder.mIn.readVariableLengthInt();
				}

				if (bit(2,payloadControl)) {
					int depth = decoder.mIn.readVariableLengthInt();
				}

				if (bit(3,payloadControl)) {
					int cycleThreshold = decoder.mIn.readVariableLengthInt();
				}
			}

			@Override
			public void read(TraceDecoderETM4X decoder, int headerByte)
					throws TraceDecodeStopException {
				// payloadControl bits 0 to 3 say which of info, next key, speculation depth and
				// cycle-count threshold follow, in that order; absent fields stay 0.
				int payloadControl = decoder.mIn.readVariableLengthInt();

				int info = 0;
				int nextKeyValue = 0;
				int speculationDepth = 0;
				int cycleCountThreshold = 0;

				if (bit(0,payloadControl)) {
					info = decoder.mIn.readVariableLengthInt();
				}

				if (bit(1,payloadControl)) {
					nextKeyValue = decoder.mIn.readVariableLengthInt();
				}

				if (bit(2,payloadControl)) {
					speculationDepth = decoder.mIn.readVariableLengthInt();
				}

				if (bit(3,payloadControl)) {
					cycleCountThreshold = decoder.mIn.readVariableLengthInt();
				}


				// Bits above 3 of payloadControl are reserved; error(String) returns normally, so
				// decoding carries on.
				if (field(31,4,payloadControl)!=0) {
					decoder.error("Reserved bits set in payload control field of Trace Info packet.");
				}

				decoder.mCycleCountEnabled = bit(0,info);

				// Bits 3..1 of info: 0b001 loads, 0b010 stores, 0b011 both, 0b111 all conditional
				// instructions; 0b100 to 0b110 go to the reserved branch and leave all three flags
				// false.
				int conditionalEnabled = field(3,1,info);

				boolean conditionalLoad = false;
				boolean conditionalStore = false;
				boolean conditionalAll = false;

				switch (conditionalEnabled) {
				case 0b000:
					break;//No conditional tracing
				case 0b001:
					conditionalLoad = true;
					break;
				case 0b010:
					conditionalStore = true;
					break;
				case 0b011:
					conditionalLoad = true;
					conditionalStore = true;
					break;
				case 0b111:
					conditionalLoad = true;
					conditionalStore = true;
					conditionalAll = true;
					break;
				default:
					// Reserved
					decoder.error("reserved cond_enabled in Trace Info packet");
					break;
				}

				decoder.mConditionalLoad = conditionalLoad;
				decoder.mConditionalStore = conditionalStore;
				decoder.mConditionalAll = conditionalAll;

				// Bits 4 and 5 set P0 load and store tracing, which isETarget uses to also stop E
				// atoms at memory accesses.
				decoder.mP0Load = bit(4,info);
				decoder.mP0Store = bit(5,info);

				// Bits 6 and above of info are reserved.
				if (field(31,6,info)!=0) {
					decoder.error("Reserved bits set in info field of Trace Info packet.");
				}

				if (nextKeyValue>=decoder.getP0KeyMax()) {
					String string = String.format("Error: next key value %d >= %d in Trace Info packet.", nextKeyValue, decoder.getP0KeyMax());
					decoder.error(string);
				}

				// floorMod keeps the key inside the queue even when the check above fails; with 16
				// P0 keys, a next key of 18 becomes slot 2.
				decoder.mP0Key = Math.floorMod(nextKeyValue, decoder.getP0KeyMax());
				// Trace Info starts a fresh decode: speculation depth comes from the packet, while
				// timestamps, all three address registers, context, security state and condition
				// keys are reset.
				decoder.mCurrentSpeculationDepth = speculationDepth;
				// The threshold is taken only when info bit 0 enables cycle counting; otherwise
				// the previous threshold stays.
				if (decoder.mCycleCountEnabled) {
					decoder.mCycleCountThreshold = cycleCountThreshold;
				}
				decoder.mRawTimestamp = 0;
				decoder.mFullTimestampRecieved = true;
				decoder.mFirstTimestampRecieved = false;
				decoder.mBinaryTimestamp = 0;
				decoder.clearAddressRegisters();
				decoder.mContextID = 0;
				decoder.mVMID = 0;
				decoder.mExceptionLevel = 0;
				decoder.mSecurityLevel = SecurityLevel.SECURE;
				decoder.mSixtyFourBit = false;
				decoder.mConditionCKey = 0;
				decoder.mConditionRKey = 0;

			}

		},

		Timestamp("b0000001x") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// Header bit 0 says a cycle count follows the timestamp; its bytes are consumed
				// but not used.
				boolean cycleCountPresent = bit(0, headerByte);

				if (read) {
					decoder.timeStampPacket();
				} else {
					decoder.skipTimeStampPacket();
				}

				// Consumes up to three bytes, continuing while bit 7 of the previous byte is set.
				if (cycleCountPresent) {
					int b = decoder.mIn.read();
					boolean c = bit(7, b);
					if (c) {
						b = decoder.mIn.read();
						c = bit(7, b);
						if (c) {
							b = decoder.mIn.read();
						}
					}
				}
			}

		},


		TraceOn("b00000100") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {

				// Only emits an informational record and calls conditionalFlush.
				if (read) {
					decoder.addTraceRecord(new TraceInfoRecord(Messages.TRACING_ENABLED_1.getLocalisedValue()));
					//FIXME: do we really need this conditional flush?
					decoder.conditionalFlush();
				}
			}

		},

		Reserved_b00000101("b00000101") {
			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// Throwing ends processPackets; process turns the exception into an error record
				// and searches for A-sync and Trace Info again, while findTraceInfo ignores it
				// when skipping.
				throw new TraceCorruptedException(String.format("%s (0x%02x)", Messages.RESERVED_PACKET.getLocalisedValue(), headerByte),
						decoder.mIn, TraceErrorCode.TR_E4_2);
			}
		},

		Exception("b00000110") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				decoder.exceptionPacket(headerByte, read);
			}

		},

		ExceptionReturn("b00000111") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				if (read) {
					decoder.addInfoRecord(Messages.RETURN_FROM_EXCEPTION_1.getLocalisedValue());
				}
			}

		},

		/**
		 * The pattern parser ignores the 'b', and the leading '0' only adds a ninth mask bit that
		 * a byte never sets, so this matches header 0x08 alone.
		 */
		Resynchronization("0b00001000") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// Decode state is reset only when no branch-future information is pending, so an
				// outstanding implicit branch survives the resynchronization.
				if (read && decoder.mDBranchInfo == null) {
					decoder.clearDecodeState();
				}
			}

		},


		/**
		 * Declared after Resynchronization, so it takes 0x09 to 0x0B only.
		 */
		Reserved_b000010xx("b000010xx") {
			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				throw new TraceCorruptedException(String.format("%s (0x%02x)", Messages.RESERVED_PACKET.getLocalisedValue(),
						headerByte), decoder.mIn, TraceErrorCode.TR_E4_3);
			}
		},

		CycleCounting12("b000011xx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// Bit 1 selects format 1 (variable-length commit and cycle counts) or format 2
				// (one byte: high nibble for commit, low nibble for cycles).
				boolean format1 = bit(1, headerByte);
				int commitCount = 0;
				int cycleCount = 0;

				if (format1) {
					boolean unknownCycleCount = bit(0, headerByte);
					if (!decoder.getCommOpt()) {
						commitCount = decoder.mIn.readVariableLengthInt();
					}
					// Header bit 0 set means the cycle count is unknown, so none is read and 0 is
					// used.
					if (!unknownCycleCount) {
						cycleCount = decoder.mIn.readVariableLengthInt();
					}
				} else {
					boolean f = bit(0, headerByte);

					int payload = decoder.mIn.read();
					int aaaa = field(7, 4, payload);
					int bbbb = field(3, 0, payload);

					// With bit 0 set, the commit count is relative to the maximum speculation
					// depth: depth 16 and aaaa 3 give 16 + 3 - 15 = 4; otherwise aaaa 3 gives 3 +
					// 1 = 4.
					if (f) {
						commitCount = decoder.getMaxSpecDepth() + aaaa - 15;
					} else {
						commitCount = aaaa + 1;
					}

					cycleCount = bbbb;
				}

				// emitCycleCounting commits first and then adds cycles; the threshold from Trace
				// Info is added to every cycle count.
				if (read) {
					decoder.emitCycleCounting(commitCount, cycleCount
							+ decoder.mCycleCountThreshold);//FIXME: Don't Understand cycle count threshold
				}
			}
		},

		CycleCounting3("b0001xxxx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				if (read) {
					// Commit count is bits 3..2 plus one (0 under commit-optimization mode) and
					// cycle count is bits 1..0, so header 0x1B commits 3 elements and adds 3
					// cycles plus the threshold.
					int aa = field(3, 2, headerByte);
					int bb = field(1, 0, headerByte);

					int commit = 0;
					int cycleCount = 0;

					if (!decoder.getCommOpt()) {
						commit = aa + 1;
					}

					cycleCount = bb;

					decoder.emitCycleCounting(commit, cycleCount
							+ decoder.mCycleCountThreshold);
				}
			}

		},

		DataSyncMarkers1("b00100xxx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				if (read) {
					// Marker number comes from header bits 2..0.
					int dataSyncMarkerNumber = field(2,0, headerByte); 
					decoder.emitNumberedDataSyncMarker(dataSyncMarkerNumber );
				}
			}

		},

		DataSyncMarkers2("b001010xx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				if (read) {
					// Translate N to E
					int eCount = field(2,0, headerByte);
					// Emits one E atom for each count in header bits 2..0 (0 to 3 for these
					// headers), then an unnumbered sync marker.
					for (int i = 0; i < eCount; ++i) {
						decoder.handleAtom(E_ATOM);
					}
					decoder.emitSyncMarkerElement();
				}
			}

		},

		DataSyncMarkers3("b00101100") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				if (read) {
					// Translate N to E
					int eCount = field(2,0, headerByte);
					// For header 0x2C, bits 2..0 are 0b100, so exactly four E atoms come before
					// the marker.
					for (int i = 0; i < eCount; ++i) {
						decoder.handleAtom(E_ATOM);
					}
					decoder.emitSyncMarkerElement();
				}
			}

		},
		
		CommitPacket("b00101101") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// The count is read even when skipping, so the stream stays aligned; commit then
				// retires that many of the oldest P0 elements.
				int commit = decoder.mIn.readVariableLengthInt();
				if (read) {
					decoder.commit(commit);
				}
			}

		},

		CancelFormat1("b0010111x") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// Header bit 0 requests a mispredict after the cancel.
				boolean misPredict = bit(0, headerByte);
				int cancel = decoder.mIn.readVariableLengthInt();
				if (read) {
					decoder.cancel(cancel, misPredict);
				}
			}

		},

		CancelFormat2("b001101xx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				if (read) {
					// Low bits select the atoms emitted before cancelling one element: 0b10 gives
					// two E atoms (through the fallthrough), 0b01 one E atom, 0b11 one N atom,
					// 0b00 none; the cancel always includes a mispredict.
					int a = field(1,0, headerByte);

					switch (a) {
					case 0b10:
						//OAA -> NA
						decoder.handleAtom(E_ATOM);
						//fallthrough
					case 0b01:
						//NA -> A;
						decoder.handleAtom(E_ATOM);
						break;
					case 0b11:
						//mispredict OA, 
						decoder.handleAtom(N_ATOM);
						break;
					case 0b00:
						break;
					}
					decoder.cancel(1, true);
				}
			}

		},

		CancelFormat3("b00111xxx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				if (read) {
					boolean a = bit(0, headerByte);
					// Cancels 2 to 5 elements (2 plus bits 2..1) with a mispredict, after one E
					// atom when bit 0 is set.
					int cancel = 2 + field(2,1, headerByte);
					if (a ) {
						decoder.handleAtom(E_ATOM);
					}
					decoder.cancel(cancel, true);
				}
			}

		},

		MispredictPacket("b001100xx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				if (read) {
					// Uses the same atom prefix as CancelFormat2, then mispredict flips the newest
					// atom still in the speculation window without cancelling anything.
					int a = field(1,0, headerByte);

					switch (a) {
					case 0b10:
						//OAA -> NA
						decoder.handleAtom(E_ATOM);
						//fallthrough
					case 0b01:
						//NA -> A;
						decoder.handleAtom(E_ATOM);
						break;
					case 0b11:
						//mispredict OA, 
						decoder.handleAtom(N_ATOM);
						break;
					case 0b00:
						break;
					}
					decoder.mispredict();
				}
			}

		},

		ConditionalInstructionFormat1ReservedPacket("b01100xxx") {
			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				throw new TraceCorruptedException(String.format("%s (0x%02x)", Messages.RESERVED_PACKET.getLocalisedValue(),
						headerByte), decoder.mIn, TraceErrorCode.TR_E4_4);
			}
		},

		ConditionalInstructionFormat1Packet("b01101100") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// The key is always consumed; processConditionKey uses it only when reading.
				int key = decoder.mIn.readVariableLengthInt();

				if (read) {
					decoder.processConditionKey(key);
				} 
			}

		},

		ConditionalInstructionFormat2Packet("b010000xx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				if (read) {
					// The low two header bits choose the action in
					// processConditionalInstructionFormat2Packet.
					int ci = field(1,0,headerByte);
					decoder.processConditionalInstructionFormat2Packet(ci);
				}
			}

		},

		ConditionalInstructionFormat3Packet("b01101101") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// One payload byte: bits 6..1 count instructions, and bit 0 repeats the last one.
				int payloadByte = decoder.mIn.read();

				if (read) {
					decoder.processConditionalInstructionFormat3Packet(payloadByte);
				}
			}

		},

		ConditionalResultFormat1aPacket("b0110111x") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				decoder.processConditionalResultFormat1aPacket(headerByte, read);
			}

		},

		ConditionalResultFormat1bPacket("b011010xx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				decoder.processConditionalResultFormat1bPacket(headerByte, read);
			}

		},

		/**
		 * Declared before ConditionalResultFormat2Packet, so 0x4B and 0x4F are rejected as
		 * reserved.
		 */
		ConditionalResultFormat2ReservedPacket("b01001x11") {
			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				throw new TraceCorruptedException(String.format("%s (0x%02x)", Messages.RESERVED_PACKET.getLocalisedValue(),
						headerByte), decoder.mIn, TraceErrorCode.TR_E4_5);
			}
		},

		ConditionalResultFormat2Packet("b01001xxx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				if (read) {
					// The low two bits are a 2-bit result token; bit 2 makes the R key advance by
					// 2 instead of 1.
					int token = field(1,0, headerByte);
					boolean k = bit(2,headerByte);
					decoder.processConditionalResultFormat2Packet(token, k);
				}
			}
		},

		ConditionalResultFormat3Packet("b0101xxxx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				decoder.processConditionalResultFormat3Packet(headerByte, read);
			}
		},

		ConditionalResultFormat4ReservedPacket("b01000111") {
			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				throw new TraceCorruptedException(String.format("%s (0x%02x)", Messages.RESERVED_PACKET.getLocalisedValue(),
						headerByte), decoder.mIn, TraceErrorCode.TR_E4_6);
			}
		},

		ConditionalResultFormat4Packet("b010001xx"){

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				decoder.processConditionalResultFormat4Packet(headerByte, read);
			}
		},

		/**
		 * Header 0x70 has no handler body, so the default process consumes nothing; being declared
		 * before EventTrace keeps it from counting as an event.
		 */
		IgnorePacketInstStream("b01110000") {

		},

		EventTrace("b0111xxxx") {

			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// Each set bit among header bits 0 to 3 emits one event record.
				decoder.processEventPacket(headerByte, read);
			}

		},

		Context("b10000xxx") {

			@Override
			public final void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// The same flag is passed for read and for process, so an address carried by a
				// context packet moves decoding only when reading.
				decoder.contextPacket(headerByte, read, read);
			}
		},
		
		Reserved_b10001xxx("b10001xxx") {
			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				throw new TraceCorruptedException(String.format("%s (0x%02x)", Messages.RESERVED_PACKET.getLocalisedValue(),
						headerByte), decoder.mIn, TraceErrorCode.TR_E4_7);
			}
		},
		
		Address("b1001xxxx") {
			@Override
			public final void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				// The address is resolved and pushed into the history only when reading; in skip
				// mode readAddressPacket consumes the bytes and returns null.
				AddressRegister address = decoder.readAddressPacket(headerByte, read);
				if (read){
				decoder.processAddress(address);
				}
			}
		},
		
		Reserved_b1011xxxx("b1011xxxx") {
			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				throw new TraceCorruptedException(String.format("%s (0x%02x)", Messages.RESERVED_PACKET.getLocalisedValue(),
						headerByte), decoder.mIn, TraceErrorCode.TR_E4_8);
			}
		},
		
		QPacket("b1010xxxx") {
			@Override
			public void process(TraceDecoderETM4X decoder, int headerByte,
					boolean read) throws TraceCorruptedException,
					TraceDecodeStopException {
				decoder.processQPacket(headerByte, read);
			}
		},

		Atoms("b11xxxxxx") {

			@Override
			public void read(TraceDecoderETM4X decoder, int headerByte)
					throws TraceCorruptedException, TraceDecodeStopException {

				// mAtomPacketDecodeTable gives each header a key chosen in the static block;
				// handleAtom(bit) emits E for a set bit and N for a clear one, lowest bit first.
				switch (mAtomPacketDecodeTable[headerByte]) {

				case 1:
					decoder.handleAtom(bit(0,headerByte));
					break;
				case 2:
					decoder.handleAtom(bit(0,headerByte));
					decoder.handleAtom(bit(1,headerByte));
					break;
				case 3:
					decoder.handleAtom(bit(0,headerByte));
					decoder.handleAtom(bit(1,headerByte));
					decoder.handleAtom(bit(2,headerByte));
					break;
				case 4:
					// Four-atom header: the low two bits pick one of four fixed patterns.
					int code = field(1,0, headerByte);

					switch (code) {

					case 0:
						decoder.handleAtom(N_ATOM);
						decoder.handleAtom(E_ATOM);
						decoder.handleAtom(E_ATOM);
						decoder.handleAtom(E_ATOM);
						break;
					case 1:
						decoder.handleAtom(N_ATOM);
						decoder.handleAtom(N_ATOM);
						decoder.handleAtom(N_ATOM);
						decoder.handleAtom(N_ATOM);
						break;
					case 2:
						decoder.handleAtom(N_ATOM);
						decoder.handleAtom(E_ATOM);
						decoder.handleAtom(N_ATOM);
						decoder.handleAtom(E_ATOM);
						break;
					case 3:
						decoder.handleAtom(E_ATOM);
						decoder.handleAtom(N_ATOM);
						decoder.handleAtom(E_ATOM);
						decoder.handleAtom(N_ATOM);
						break;
					}
					break;
				// Keys 5101, 5001, 5010 and 5011 are single header bytes mapped in the static
				// block, and each expands to a fixed five-atom sequence.
				case 5101:
					// Translate N to E
					decoder.handleAtom(N_ATOM);
					decoder.handleAtom(E_ATOM);
					decoder.handleAtom(E_ATOM);
					decoder.handleAtom(E_ATOM);
					decoder.handleAtom(E_ATOM);
					break;
				case 5001:
					// NNNNN
					for (int i = 0; i < 5; ++i) {
						decoder.handleAtom(N_ATOM);
					}
					break;
				case 5010:
					// Translate N to E
					decoder.handleAtom(N_ATOM);
					decoder.handleAtom(E_ATOM);
					decoder.handleAtom(N_ATOM);
					decoder.handleAtom(E_ATOM);
					decoder.handleAtom(N_ATOM);
					break;
				case 5011:
					// Translate N to E
					decoder.handleAtom(E_ATOM);
					decoder.handleAtom(N_ATOM);
					decoder.handleAtom(E_ATOM);
					decoder.handleAtom(N_ATOM);
					decoder.handleAtom(E_ATOM);
					break;
				case 6:
					// Run format: count + 3 E atoms, then one more atom that is E when bit 5 is
					// clear. Header 0xC2, which only the catch-all pattern covers, has count 2 and
					// bit 5 clear, so it gives five E atoms plus a sixth E.
					int count = field(4,0, headerByte);

					for (int i = 0; i <= (count + 2); ++i) { 
						decoder.handleAtom(1);
					}
					boolean isE = !bit(5,headerByte);
					decoder.handleAtom(isE);
					break;

				}
			}
		};

		/**
		 * Bits that must match: 1 for each '0' or '1' in the pattern.
		 */
		private int mMask;

		/**
		 * Required values of the bits in mMask.
		 */
		private int mValue;

		/**
		 * Builds mask and value one pattern character at a time, shifting in 1/1 for '1', 1/0 for
		 * '0' and 0/0 for 'x'; any other character, such as the leading 'b', adds nothing. For
		 * "b0000001x" this gives mask 0xFE and value 0x02, matching 0x02 and 0x03.
		 */
		private PacketType(String pattern) {
			int mask = 0;
			int value = 0;

			for (char c : pattern.toCharArray()) {
				switch (c) {
				case 'x':
				case 'X':
					// Don't Care
					mask = (mask << 1) + 0;
					value = (value << 1) + 0;
					break;
				case '1':
					mask = (mask << 1) + 1;
					value = (value << 1) + 1;
					break;
				case '0':
					mask = (mask << 1) + 1;
					value = (value << 1) + 0;
				}
			}

			mMask = mask;
			mValue = value;
		}

		private boolean matches(int headerByte) {
			if (((headerByte & mMask) == mValue)) {
				return true;
			}
			return false;
		}

		/**
		 * Linear search in declaration order; the constructor calls it once per byte to fill
		 * mPacketLookupTable, and packet decoding uses that table.
		 */
		public static PacketType find(int headerByte) {
			for (PacketType packetType : values()) {
				if (packetType.matches(headerByte)) {
					return packetType;
				}
			}
			return null;
		}

		/**
		 * By default skip and read both go to process; TraceInfo overrides both and Atoms
		 * overrides only read, so skipping an atom header consumes nothing.
		 */
		public void skip(TraceDecoderETM4X decoder, int headerByte)
				throws TraceDecodeStopException, TraceCorruptedException {
			process(decoder, headerByte, false);
		}
		
		public void read(TraceDecoderETM4X decoder, int headerByte) throws TraceDecodeStopException, TraceCorruptedException {
			process(decoder, headerByte, true);
		}

		/**
		 * Default handler: consumes no payload and changes nothing.
		 */
		public void process(TraceDecoderETM4X decoder, int headerByte,
				boolean read) throws TraceCorruptedException,
				TraceDecodeStopException {// do nothing by default
		}

	}

	private enum SecurityLevel {
		SECURE, NONSECURE
	}
	
	@Override
	public boolean hasOverlappingSyncRegions() {
		return true;
	}

	/**
	 * Immutable address plus instruction-set encoding, used for the three-deep address history and
	 * the return stack; clone is the field copy inherited from Object.
	 */
	static class AddressRegister implements Cloneable {

		private final long mAddress;
		private final int mInstructionSet;

		public AddressRegister(long address, int instructionSet) {
			mAddress = address;
			mInstructionSet = instructionSet;
		}

		/**
		 * Replaces only the low bits of oldAddress with pack, after shifting pack and widening the
		 * bit count by the alignment (2 for ARM, 1 for Thumb); the count is capped at 64 so the
		 * mask shift stays valid. Example: old 0x80001234, ARM, 7 bits, pack 0x05 give 9 bits,
		 * mask 0x1FF and address 0x80001214.
		 */
		public AddressRegister(AddressRegister oldAddress, long pack, int bits,
				int instructionSet, TraceReader traceReader) throws TraceCorruptedException {
			int shift;
			switch (instructionSet) {
			case IS_ARM:
				shift = 2;
				break;
			case IS_THUMB:
				shift = 1;
				break;
			default:
				// Any other encoding throws; readShortAddress passes only IS_ARM or IS_THUMB.
				throw new TraceCorruptedException(Messages.RESERVED_INSTRUCTION_SET_ENCODING_1.getLocalisedValue(), traceReader, TraceErrorCode.TR_E4_1);
				
			}

			bits = bits + shift;

			if (bits > 64) {
				bits = 64;
			}

			pack = pack << shift;

			// Covers the lowest bits positions; with 64 bits the shift is zero and the mask spans
			// the whole address.
			long mask = ~0L >>> (64 - bits);

			mAddress = (oldAddress.getAddress() & ~mask) | (pack & mask);
			mInstructionSet = instructionSet;
		}

		public long getAddress() {
			return mAddress;
		}

		public int getInstructionSet() {
			return mInstructionSet;
		}

		@Override
		public String toString() {
			// Any encoding other than IS_ARM prints as THUMB.
			return String.format("0x%08x %s", mAddress,
					mInstructionSet == IS_ARM ? "ARM" : "THUMB");
		}

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

	}

	/**
	 * Address history with index 0 the most recent; every new address is pushed at index 0.
	 * Entries are null until clearAddressRegisters runs, and readShortAddress and the 32-bit
	 * readers throw when entry 0 is null.
	 */
	AddressRegister[] mAddressRegisters = new AddressRegister[3];
	/**
	 * Receives return addresses when an E atom passes a linking branch; checkReturnStack pops one
	 * when decoding has no current instruction.
	 */
	private final ETMv4ReturnStack mReturnStack = new ETMv4ReturnStack();
	/**
	 * Exception level, security state and width, copied from the last context by processAddress.
	 */
	int mExceptionLevel;
	SecurityLevel mSecurityLevel;
	boolean mSixtyFourBit;
	int mCycleCountThreshold;
	/**
	 * Count of P0 elements emitted but not yet committed or cancelled; the oldest sits that many
	 * slots before mP0Key.
	 */
	int mCurrentSpeculationDepth;
	/**
	 * Next free slot in mP0ElementQueue, kept in 0 to mP0KeyMax - 1 by
	 * normalizeP0ElementQueueIndex.
	 */
	int mP0Key;
	/**
	 * The C key follows condition instruction elements and the R key follows condition results;
	 * both wrap at mConditionKeyMod, and result packets advance C until it reaches R.
	 */
	int mConditionCKey;
	int mConditionRKey;
	protected boolean mCycleCountEnabled;
	protected boolean mP0Load;
	protected boolean mP0Store;
	protected boolean mConditionalLoad;
	protected boolean mConditionalStore;
	protected boolean mConditionalAll;

	/**
	 * Context from the latest context packet; processAddress needs one before it can resolve an
	 * address.
	 */
	private ContextElement mLastContext;
	/**
	 * Pending branch-future jump and end addresses, set when an E atom passes an instruction with
	 * branch-future fields; while set, reaching the end address counts as an implicit branch.
	 */
	private DBranchInfo mDBranchInfo;
	/**
	 * Atom decode key for each header byte, filled by the static initializer.
	 */
	static int[] mAtomPacketDecodeTable = new int[256];
	
	/**
	 * Attaches the current instruction to the pending record, queues it through the delay queue
	 * and starts a new pending record. The queued record is returned so a P0 element can later
	 * mark it committed or cancelled; throws when there is no current instruction.
	 */
	TraceInstructionRecord addRecord() {
		if (mCurrentInstruction == null) {
			throw new NullPointerException();
		}
		mTraceRecord.setInstruction(mCurrentInstruction);
		addTraceRecord(mTraceRecord);
		TraceInstructionRecord oldRecord = mTraceRecord;
		mTraceRecord = new TraceInstructionRecord();
		return oldRecord;
	}

	static  {
		// Maps each of the 256 byte values to an atom decode key through BitPatternList; the last
		// pattern covers all headers with the top two bits set, and the read switch in Atoms
		// dispatches on the resulting keys.
		BitPatternList bitPatternList = new BitPatternList();
		
		
		bitPatternList.add("b1111011x", 1);
		//111110xx Reserved
		bitPatternList.add("b110110xx", 2);
		//1101110x Reserved
		//11011110 Reserved
		bitPatternList.add("b11111xxx", 3);
		//11110xx0 Reserved
		bitPatternList.add("b110111xx", 4);
		//1101101x Reserved
		//11011000 Reserved - See N-atom
		//11011001 Reserved - See N-atom
		bitPatternList.add("b11110101", 5101);
		bitPatternList.add("b11010101", 5001);
		bitPatternList.add("b11010110", 5010);
		bitPatternList.add("b11010111", 5011);
		//TODO: Disable ATOM format 26 -- 11010xxx
		bitPatternList.add("b11xxxxxx", 6);//So we can distinguish atoms.
			
		
		for(int i = 0 ; i < 256 ; ++i) {
			mAtomPacketDecodeTable[i] = bitPatternList.findKey(i);
		}
		
	}
	
	
	/**
	 * Holds every record this decoder produces (addTraceRecord is overridden) until
	 * processDelayQueue or flushDelayQueue passes it to the base class.
	 */
	private Queue<TraceRecord> mOutputDelayQueue = new LinkedBlockingQueue<TraceRecord>();

	/**
	 * Flag bits combined into a condition result; FOUR_BIT_TOKEN marks a result from a four-bit
	 * token, and NULL_TOKEN marks the all-ones four-bit token.
	 */
	static final int V = 1;
	static final int C = 2;
	static final int Z = 4;
	static final int N = 8;

	static final int PASS = 16;
	static final int FOUR_BIT_TOKEN = 32;
	static final int NULL_TOKEN = 64;
	
	/**
	 * Queues instead of emitting, so every record stays in order behind still-speculative
	 * instruction records.
	 */
	@Override
	protected void addTraceRecord(TraceRecord record) {
		mOutputDelayQueue.add(record);
	}

	
	/**
	 * Called after the header and the first payload byte (both zero) are read; needs nine more
	 * zero bytes and then 0x80, and throws otherwise.
	 */
	protected void processASyncPacket(boolean read) throws TraceDecodeStopException, TraceCorruptedException {
		for (int i = 0 ; i < 9 ; ++i) {
			int data = mIn.read();
			if ( data !=0 ) {
				throw new TraceCorruptedException(Messages.MALFORMED_A_SYNC_PACKET.getLocalisedValue(), mIn, TraceErrorCode.TR_E4_9);
				
			}
		}
		int data = mIn.read();
		if (data != 0x80) {
			throw new TraceCorruptedException(Messages.MALFORMED_A_SYNC_PACKET.getLocalisedValue(), mIn, TraceErrorCode.TR_E4_10);
		}
	}

	/**
	 * Emits an overflow record, then does everything a discard does.
	 */
	protected void processOverflowPacket(boolean read) {
		if (read) {
			addTraceRecord(new TraceRecordOverflow(Messages.OVERFLOW.getLocalisedValue()));
			//FIXME: not specified but we need to reset mCurrentSpeculationDepth
			//and turf all of the P0 elements
			processDiscardPacket(read);
		}
	}

	/**
	 * Drops pending branch-future information, so no later instruction is treated as an implicit
	 * branch point.
	 */
	private void processBranchFutureFlush(boolean read) {
		if (read) {
			mDBranchInfo =null; 
		}
	}

	/**
	 * Emits a discard record and resets the speculation count to zero; queue slots are left as
	 * they are.
	 */
	protected void processDiscardPacket(boolean read) {
		if (read) {
			addTraceRecord(new TraceRecordDiscard(Messages.TRACING_DISABLED.getLocalisedValue()));
			conditionalFlush();
			mCurrentSpeculationDepth = 0;
		}
	}

	void conditionalFlush() {
		//FIXME: Determine if conditional flushing is required?
	}

	/**
	 * The low four header bits choose the address form: 0 to 2 reuse a history entry, 5/6 short
	 * ARM/Thumb, 0xA/0xB 32-bit ARM/Thumb, 0xC no address, 0xF no address and no count; the rest
	 * are reserved. When reading, the QElement executes the counted instructions before moving to
	 * the address.
	 */
	protected void processQPacket(
			 int headerByte, boolean read)
			throws TraceCorruptedException,
			TraceDecodeStopException {
		int field = field(3, 0, headerByte);
		AddressRegister address = null;

		switch (field) {
		case 0b000:
		case 0b001:
		case 0b010:
			if (read) {
				address = exactMatch(field);
			}
			break;
		case 0b011:
		case 0b100:
			throw new TraceCorruptedException(Messages.RESERVED_ADDRESS_HEADER.getLocalisedValue(),
					mIn, TraceErrorCode.TR_E4_11);
		case 0b101:
			address = readShortAddress(read, IS_ARM);
			break;
		case 0b110:
			address = readShortAddress(read, IS_THUMB);
			break;
		case 0b111:
		case 0b1000:
		case 0b1001:
			throw new TraceCorruptedException(Messages.RESERVED_ADDRESS_HEADER.getLocalisedValue(),
					mIn, TraceErrorCode.TR_E4_12);
		case 0b1010:
			address = read32BitArmAddress(read);
			break;
		case 0b1011:
			address = read32BitThumbAddress(read);
			break;
		case 0b1100:
			// exception...return
			break;
		case 0b1101:
			throw new TraceCorruptedException(Messages.RESERVED_ADDRESS_HEADER.getLocalisedValue(),
					mIn, TraceErrorCode.TR_E4_13);
		case 0b1110:
			throw new TraceCorruptedException(Messages.RESERVED_ADDRESS_HEADER.getLocalisedValue(),
					mIn, TraceErrorCode.TR_E4_14);
		case 0b1111:
			break; //no update
		}
		
		// Form 0xF carries no count, so its QElement executes nothing and has no address.
		int count;
		if (field != 0b1111) {
			count = mIn.readVariableLengthInt();
		} else {
			count = 0;
		}

		if (read) {
			emitP0Element(new QElement(count, address));
		}
	}

	/**
	 * Same forms as a Q packet plus 0xD/0xE for 64-bit ARM/Thumb, with 0xC and 0xF reserved here.
	 * Returns null in skip mode.
	 */
	protected AddressRegister readAddressPacket(
			int headerByte, boolean read)
			throws TraceCorruptedException,
			TraceDecodeStopException {
		AddressRegister address = null;
		int field = field(3, 0, headerByte);

		switch (field) {
		case 0b000:
		case 0b001:
		case 0b010:
			if (read) {
				address = exactMatch(field);
			}
			break;
		case 0b011:
		case 0b100:
			throw new TraceCorruptedException(Messages.RESERVED_ADDRESS_HEADER.getLocalisedValue(),
					mIn, TraceErrorCode.TR_E4_15);
		case 0b101:
			address = readShortAddress(read, IS_ARM);
			break;
		case 0b110:
			address = readShortAddress(read, IS_THUMB);
			break;
		case 0b111:
		case 0b1000:
		case 0b1001:
			throw new TraceCorruptedException(Messages.RESERVED_ADDRESS_HEADER.getLocalisedValue(),
					mIn, TraceErrorCode.TR_E4_16);
		case 0b1010:
			address = read32BitArmAddress(read);
			break;
		case 0b1011:
			address = read32BitThumbAddress(read);
			break;
		case 0b1100:
		case 0b1111:
			throw new TraceCorruptedException(Messages.RESERVED_ADDRESS_HEADER.getLocalisedValue(),
					mIn, TraceErrorCode.TR_E4_17);
		case 0b1101:
			address = read64BitArmAddress(read);
			break;
		case 0b1110:
			address = read64BitThumbAddress(read);
			break;
		}
		return address;
	}

	protected void processEventPacket(int headerByte, boolean read) {
		if (read) {
			for (int i = 0; i < 4; ++i) {
				if (bit(i,headerByte)) {
					emitEventElement(i);
				}
			}
		}
	}
	

	private void emitEventElement(int i) {
		addInfoRecord(String.format("Trace event type %d", i));
	}

	/**
	 * Maps a token to flags: low bits 00 give C, 01 N|PASS, 10 Z|C; 11 marks a four-bit token
	 * whose bits 3..2 pick 11 null, 01 no flags, 10 Z, 00 N|C. Token 0b1011 gives
	 * FOUR_BIT_TOKEN|Z.
	 */
	private static int tokenToResult(int token) {

		int twoBits = field(1,0, token);

		switch (twoBits) {
		case 0b00:
			return C;
		case 0b01:
			return N | PASS;
		case 0b10:
			return Z | C;
		case 0b11:
			int bits = field(3,2, token);

			switch (bits) {
			case 0b11:
				return NULL_TOKEN | FOUR_BIT_TOKEN;
			case 0b01:
				return FOUR_BIT_TOKEN;
			case 0b10:
				return FOUR_BIT_TOKEN | Z;
			case 0b00:
				return FOUR_BIT_TOKEN | N | C;
			}
		}

		return NULL_TOKEN | FOUR_BIT_TOKEN;
	}
	
	/**
	 * The payload's bits above 3 are the key and its low nibble is the result; header bit 0 says
	 * whether C is caught up to the key.
	 */
	protected void processConditionalResultFormat1aPacket(int headerByte, boolean read) throws TraceDecodeStopException {
		int payload = mIn.readVariableLengthInt();

		if (read) {
			boolean ci = bit(0, headerByte);
			int key = payload >> 4;
			int result = payload & 0x0f;
			processConditionResultPayload(ci, key, result);
		}
	}

	/**
	 * Two payloads, each handled like format 1a, with header bits 0 and 1 as their catch-up flags.
	 */
	protected void processConditionalResultFormat1bPacket(int headerByte, boolean read) throws TraceDecodeStopException {
		int payload1 = mIn.readVariableLengthInt();
		int payload2 = mIn.readVariableLengthInt();

		if (read) {
			boolean ci = bit(0,headerByte);
			int key = payload1 >> 4;
			int result = payload1 & 0x0f;
			processConditionResultPayload(ci, key, result);

			boolean ci2 = bit(1,headerByte);
			int key2 = payload2 >> 4;
			int result2 = payload2 & 0x0f;
			processConditionResultPayload(ci2, key2, result2);
		}
	}
	
	/**
	 * Advances R by 1 or 2, then advances C step by step to R, emitting an instruction element
	 * each step. With 16 keys, C 3, R 3 and k false: R becomes 4 and one element (key 4) is
	 * emitted.
	 */
	protected void processConditionalResultFormat2Packet(int token2bit, boolean k) {

		mConditionRKey = (mConditionRKey + (k ? 2 : 1)) % mConditionKeyMod;

		do {
			mConditionCKey = (mConditionCKey + 1) % mConditionKeyMod;
			emitConditionalInstructionElement(mConditionCKey);
		} while (mConditionCKey != mConditionRKey);

		//Translate token to result
		int result = tokenToResult(token2bit);

		emitConditionalResultElement(mConditionRKey, result);
	}
	

	protected void processConditionalResultFormat3Packet(int headerByte, boolean read) throws TraceDecodeStopException {
		int payload = mIn.read();

		if (read) {
			// Tokens are header bits 3..0 followed by the payload byte, with 0xF000 on top so the
			// loop always reaches an all-ones nibble and stops. Header nibble 0 with payload 0xFF
			// gives 0xFFF0: two 2-bit C tokens are consumed (0xFFF0, then 0x3FFC), and 0xFFF ends
			// the loop.
			int tokens = (field(3,0,headerByte)) | (payload << 4) | 0xF000;

			while ((tokens & 0xF) != 0xF) {
				int result = tokenToResult(tokens);

				// Each result advances R by one and catches C up to it.
				mConditionRKey = (mConditionRKey + 1) % mConditionKeyMod;
				do {
					mConditionCKey = (mConditionCKey + 1) % mConditionKeyMod;
					emitConditionalInstructionElement(mConditionCKey);
				} while (mConditionCKey != mConditionRKey);

				emitConditionalResultElement(mConditionRKey, result);

				// A two-bit token consumes two bits and a four-bit token consumes four.
				if ((result & FOUR_BIT_TOKEN) == 0) {
					tokens >>= 2;
				} else {
					tokens >>= 4;
				}
			}
		}
	}
	

	protected void processConditionalResultFormat4Packet(int headerByte, boolean read) {
		if (read) {
			int token = field(1,0,headerByte);
			final int result = tokenToResult(token);

			// Steps R back by one with wrap: with 16 keys, R 0 becomes 15.
			mConditionRKey = (mConditionRKey + mConditionKeyMod - 1)
					% mConditionKeyMod;

			emitConditionalResultElement(mConditionRKey, result);
		}
	}
	
	
	/**
	 * A special key (at or above the key count) advances R by one; any other key sets R directly.
	 * With ci set, C is caught up to R, emitting an instruction element per step, and a bare V
	 * result also gets PASS.
	 */
	private void processConditionResultPayload(boolean ci, int key, int result) {
		if (isConditionKeySpecial(key)) {
			mConditionRKey = (mConditionRKey + 1) % mConditionKeyMod;
		} else {
			mConditionRKey = key;
		}

		if (ci) {
			do {
				mConditionCKey = (mConditionCKey + 1) % mConditionKeyMod;
				emitConditionalInstructionElement(mConditionCKey);
			} while (mConditionCKey != mConditionRKey);
		}

		if (result == V) {
			result += PASS;
		}

		emitConditionalResultElement(key, result);
	}
	
	@SuppressWarnings("unused")
	private void emitConditionalResultElement(int key, int result) {
	}
	
	/**
	 * Advances C num times, emitting each key, then emits the last key again when z is set; with
	 * num 0 and z set, only the current key is emitted.
	 */
	protected void processConditionalInstructionFormat3Packet(
			int payloadByte) {
		int num = field(6,1, payloadByte);
		boolean z = bit(0,payloadByte);

		for (int i = 0; i < num; ++i) {
			mConditionCKey = (mConditionCKey + 1) % mConditionKeyMod;
			emitConditionalInstructionElement(mConditionCKey);
		}

		if (z) {
			emitConditionalInstructionElement(mConditionCKey);
		}
	}
	
	/**
	 * 0b00 advances C and emits it; 0b01 emits the current key again; 0b10 advances and emits
	 * twice; 0b11 calls conditionalFlush.
	 */
	protected void processConditionalInstructionFormat2Packet(int ci) {

		switch (ci) {
		case 0b00:
			mConditionCKey = (mConditionCKey + 1) % mConditionKeyMod;
			emitConditionalInstructionElement(mConditionCKey);
			break;
		case 0b01:
			emitConditionalInstructionElement(mConditionCKey);
			break;
		case 0b10:
			mConditionCKey = (mConditionCKey + 1) % mConditionKeyMod;
			emitConditionalInstructionElement(mConditionCKey);
			emitConditionalInstructionElement(mConditionCKey);
			break;
		case 0b11:
			conditionalFlush();
			break;
		}

	}
	
	/**
	 * A special key advances C by one instead of setting it; the raw key is what gets emitted.
	 */
	protected void processConditionKey(int key) {
		if (isConditionKeySpecial(key)) {
			mConditionCKey = (mConditionCKey + 1) % mConditionKeyMod;
		} else {
			mConditionCKey = key;
		}
		emitConditionalInstructionElement(key);
	}
	
	@SuppressWarnings("unused")
	private void emitConditionalInstructionElement(int key) {
	}
	
	private boolean isConditionKeySpecial(int key) {
		if (key >= mNumConditionKeys) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes the newest P0 element: steps mP0Key back one slot, cancels the element there (which
	 * rewinds the current instruction to where that element started) and clears the slot. Does
	 * nothing when speculation is disabled, because emitP0Element has already committed every
	 * element.
	 */
	private void cancelOne() {
		if (mMaxSpecDepth == 0)
			return;

		if (mCurrentSpeculationDepth < 1) {
			error();
		}
		--mCurrentSpeculationDepth;
		mP0Key = normalizeP0ElementQueueIndex(mP0Key - 1);
		P0Element canceledElement = mP0ElementQueue[mP0Key];
		if (canceledElement != null) {
			canceledElement.cancel();
		}
		mP0ElementQueue[mP0Key] = null;
	}
	
	/**
	 * Cancels the cancelCount newest elements, then optionally flips the newest remaining atom; a
	 * cancel record is queued only when data trace decoding is on.
	 */
	protected void cancel(int cancelCount, boolean misPredict) {
		for (int i = 0; i < cancelCount; ++i) {
			cancelOne();
		}

		if (misPredict) {
			mispredict();
		}
		if (mDataTraceDecode) {
			addTraceRecord(new TraceRecordCancel(String.format(Messages.CANCEL_COUNT_D.getLocalisedValue(), cancelCount)));
		}

	}

	/**
	 * Searches backward from the newest uncommitted element and flips only the first AtomElement
	 * it finds; if none lies within the speculation depth, no atom changes.
	 */
	protected void mispredict() {
		debugLog("Mispredict");
		for (int i = 0; i < mCurrentSpeculationDepth; ++i) {
			int elementIndex = normalizeP0ElementQueueIndex(mP0Key - 1 - i);
			P0Element element = mP0ElementQueue[elementIndex];
			if (element instanceof AtomElement) {
				AtomElement atom = (AtomElement) element;
				atom.mispredict();
				break;
			}
		}

		conditionalFlush();
	}
	
	
	/**
	 * Retires the oldest elements one at a time; each commit may release records from the delay
	 * queue.
	 */
	protected void commit(int commit) throws TraceCorruptedException, TraceDecodeStopException {
		if (commit < 0) {
			error();
		}

		while (commit > 0) {
			commitOldestElement();
			--commit;
		}
	}

	void addInfoRecord(String info) {
		addTraceRecord(new TraceInfoRecord(info));
	}

	protected void emitSyncMarkerElement() {
		addTraceRecord(new TraceRecordDataTrace.UnNumberedSyncMarker());
	}

	protected void emitNumberedDataSyncMarker(int	dataSuncMarkerNumber) {
		addTraceRecord( new TraceRecordDataTrace.NumberedSyncMarker(dataSuncMarkerNumber));
	}

	protected boolean getCommOpt() {
		return mCommOpt;
	}

	protected int getMaxSpecDepth() {
		return mMaxSpecDepth;
	}

	protected void emitCycleCounting(int commit, int cycleCount) throws TraceCorruptedException, TraceDecodeStopException {
		commit(commit);
		addCycles(cycleCount);
	}

	/**
	 * Exception info byte: bits 0 and 6 form a 2-bit encoding (3 is reserved), bits 5..1 give the
	 * type, and bit 7 means a second byte adds its bits 4..0 shifted up by 5. Byte 0x05 gives
	 * encoding 1 and type 2. Encoding 1 or 2 means an address or context packet follows; with 2 it
	 * is applied before the ExceptionElement is built, so that element's walk starts at the
	 * address itself.
	 */
	protected void exceptionPacket(int headerByte, boolean read)
			throws TraceDecodeStopException, TraceCorruptedException {

		int exceptionInfoByte0 = mIn.read();
		int encoding = field(0,0,exceptionInfoByte0) + (field(6,6,exceptionInfoByte0) << 1);

		if (encoding == 3) {
			throw new TraceCorruptedException(Messages.RESERVED_EXCEPTION_ENCODING.getLocalisedValue(), mIn, TraceErrorCode.TR_E4_18);
		}

		int exceptionType = field(5,1, exceptionInfoByte0);
		boolean c = bit(7,exceptionInfoByte0);

		if (c) {
			int exceptionInfoByte1 = mIn.read();
			exceptionType +=  (field(4,0,exceptionInfoByte1) << 5);
		}

		AddressRegister address = null;

		if (encoding == 1) {
			// return address follows
			headerByte = mIn.read();
			address = readAddressOrContextPacket(headerByte, read, false);
		} else if (encoding == 2) {
			headerByte = mIn.read();
			address = readAddressOrContextPacket(headerByte, read, true);
		}

		if (read) {
			conditionalFlush();

			if (encoding != 0) {
				checkReturnStack();
			}

			ExceptionElement ee = new ExceptionElement(exceptionType, address);
			emitP0Element(ee);
		}
	}

	/**
	 * The byte after the exception info must be a context or address header, or this throws;
	 * process decides whether the address is applied immediately.
	 */
	private AddressRegister readAddressOrContextPacket(
			int headerByte, boolean read, boolean process)
			throws TraceCorruptedException, TraceDecodeStopException {

		if (PacketType.Context.matches(headerByte)) {
			return contextPacket(headerByte, read, process);
		}

		else if ((PacketType.Address.matches(headerByte))) {
			AddressRegister address = readAddressPacket(headerByte, read);
			if (process) {
				processAddress(address);
			}
			return address;
		}

		throw new TraceCorruptedException(Messages.EXPECTING_ADDRESS_FIELD_IN_EXCEPTION_PACKET.getLocalisedValue(), mIn, TraceErrorCode.TR_E4_19);
	}

	/**
	 * Low three header bits: 0 no payload, 1 context info only, 2/3 32-bit ARM/Thumb address then
	 * context info, 5/6 64-bit address then context info, 4 and 7 reserved. The address is applied
	 * after readContextInfo has replaced mLastContext, so it is resolved with the new context.
	 */
	protected AddressRegister contextPacket(
			int headerByte, boolean read, boolean process)
			throws TraceCorruptedException, TraceDecodeStopException {
		int field = field(2,0,headerByte);
		AddressRegister address = null;

		switch (field) {
		case 0b000:
			// No address yet, only determing if it appears.

			break;
		case 0b001:
			readContextInfo(read);
			break;
		case 0b010:
			address = read32BitArmAddress(read);
			readContextInfo(read);
			break;
		case 0b011:
			address = read32BitThumbAddress(read);
			readContextInfo(read);
			break;
		case 0b100:
			throw new TraceCorruptedException(Messages.RESERVED_ADDRESS_HEADER.getLocalisedValue(), mIn, TraceErrorCode.TR_E4_20);
		case 0b101:
			address = read64BitArmAddress(read);
			readContextInfo(read);
			break;
		case 0b110:
			address = read64BitThumbAddress(read);
			readContextInfo(read);
			break;
		case 0b111:
			throw new TraceCorruptedException(Messages.RESERVED_ADDRESS_HEADER.getLocalisedValue(), mIn, TraceErrorCode.TR_E4_21);
		}

		if (read && process && address != null) {
			processAddress(address);
		}

		return address;
	}

	/**
	 * Information byte: bits 1..0 exception level, bit 4 64-bit, bit 5 non-secure, bit 6 VMID
	 * follows, bit 7 context ID follows, read in that order. Bytes are consumed in both modes;
	 * when reading, traced IDs are stored and mLastContext is replaced, with an untraced ID
	 * recorded as 0.
	 */
	private void readContextInfo(boolean read) throws TraceDecodeStopException {

		int informationByte = mIn.read();//mIn byte

		int exceptionLevel = field(1,0,informationByte);
		boolean sixtyFoutBit = bit( 4,informationByte);
		boolean nonSecure = bit( 5,informationByte);
		boolean vmidTraced = bit(6,informationByte);
		boolean contextIDTraced = bit(7,informationByte);

		int vmid = 0;
		long contextID = 0;

		if (vmidTraced) {
			vmid = readVMIDBytes();
		}

		if (contextIDTraced) {
			contextID = readContextIDBytes();//FIXME: context ID bytes
		}

		if (read) {
			if (contextIDTraced) {
				setContextID(contextID);
			}
			if (vmidTraced) {
				setVMID(vmid);
			}

			mLastContext = new ContextElement(contextID, vmid, exceptionLevel,
					nonSecure, sixtyFoutBit);
		}
	}

	/**
	 * Little-endian: with two VMID bytes, 0x34 then 0x12 give 0x1234.
	 */
	protected int readVMIDBytes()
			throws TraceDecodeStopException {//FIXME: Should vmid be a long?
		int newVMID =  0;
		for (int i = 0; i < mVMIDBytes; ++i) {
			int b = mIn.read();
			newVMID |= Integer.valueOf(b & 0xff).longValue() << (i * 8);
		}
		return newVMID;
	}

	/**
	 * One byte gives 7 bits; when its bit 7 is set, its low 7 bits plus a second byte give 15
	 * bits. Bytes 0x85 then 0x01 give 0x05 | 0x80 = 0x85, which the AddressRegister constructor
	 * shifts by the alignment and merges into entry 0.
	 */
	private AddressRegister readShortAddress(boolean read, int instructionSet) throws TraceDecodeStopException, TraceCorruptedException {
		int addressBytes = mIn.read();
		boolean c = bit(7,addressBytes);

		if (c) {
			addressBytes = field(6,0,addressBytes) | (mIn.read() << 7);
		}

		int bits = c ? 15 : 7;

		if (read) {
			AddressRegister oldAddress = mAddressRegisters[0];

			if (oldAddress == null) {
				throw new TraceCorruptedException(Messages.UNINITIALIZED_ADDRESS_REGISTER.getLocalisedValue(),
						mIn, TraceErrorCode.TR_E4_22);
			}
			AddressRegister address = new AddressRegister(oldAddress,
					addressBytes, bits, instructionSet, mIn);
			updateAddressRegisters(address);
			return address;
		}
		return null;
	}

	/**
	 * Eight bytes, little-endian: the first byte's bits 6..0 land at address bits 7..1 and later
	 * bytes fill bits 8 upward, leaving bit 0 clear. In skip mode the eight bytes are passed over
	 * unparsed.
	 */
	private AddressRegister read64BitThumbAddress(boolean read) throws TraceDecodeStopException {
		if (read) {
			long addressBytes = (long)field(6,0,mIn.read()) << 1;   //Bits 1:6
			addressBytes |= (long)mIn.read() << 8;
			addressBytes |= (long)mIn.read() << 16;
			addressBytes |= (long)mIn.read() << 24;
			addressBytes |= (long)mIn.read() << 32;
			addressBytes |= (long)mIn.read() << 40;
			addressBytes |= (long)mIn.read() << 48;
			addressBytes |= (long)mIn.read() << 56;

			int instructionSet = IS_THUMB;
			return fullAddress(addressBytes, instructionSet);
		}
		mIn.advance(8);
		return null;
	}

	/**
	 * The first byte's bits 6..0 go to address bits 8..2, the second byte's bits 6..0 to bits
	 * 15..9, and the remaining six bytes to bits 16 upward; bits 1..0 stay clear.
	 */
	private AddressRegister read64BitArmAddress(boolean read) throws TraceDecodeStopException {
		if (read) {
			long addressBytes = (long)field(6,0,mIn.read()) << 2;//Bits 2:7
			addressBytes |= (long)field(6,0,mIn.read()) << 9;//Bits 9:8
			addressBytes |= (long)mIn.read() << 16;
			addressBytes |= (long)mIn.read() << 24;
			addressBytes |= (long)mIn.read() << 32;
			addressBytes |= (long)mIn.read() << 40;
			addressBytes |= (long)mIn.read() << 48;
			addressBytes |= (long)mIn.read() << 56;

			int instructionSet = IS_ARM;
			return fullAddress(addressBytes, instructionSet);
		}
		mIn.advance(8);
		return null;
	}

	/**
	 * Keeps the upper 32 bits of the latest address and replaces the lower 32 from four bytes, so
	 * entry 0 of the history must exist.
	 */
	private AddressRegister read32BitThumbAddress(boolean read) throws TraceDecodeStopException, TraceCorruptedException {
		if (read) {
			AddressRegister oldAddress = mAddressRegisters[0];

			if (oldAddress == null) {
				throw new TraceCorruptedException(Messages.UNINITIALIZED_ADDRESS_REGISTER.getLocalisedValue(),
						mIn, TraceErrorCode.TR_E4_22);
			}
			long addressBytes = oldAddress.getAddress() & 0xFFFFFFFF00000000L; // 64-32
			addressBytes |= (long)field(6,0,mIn.read()) << 1;
			addressBytes |= (long)mIn.read() << 8;
			addressBytes |= (long)mIn.read() << 16;
			addressBytes |= (long)mIn.read() << 24;

			int instructionSet = IS_THUMB;
			return fullAddress(addressBytes, instructionSet);
		}
		mIn.advance(4);
		return null;
	}

	/**
	 * Same as the Thumb form, with ARM's layout: bits 8..2 and 15..9 from the first two bytes,
	 * then two full bytes.
	 */
	private AddressRegister read32BitArmAddress(boolean read) throws TraceDecodeStopException, TraceCorruptedException {
		if (read) {
			AddressRegister oldAddress = mAddressRegisters[0];

			if (oldAddress == null) {
				throw new TraceCorruptedException(Messages.UNINITIALIZED_ADDRESS_REGISTER.getLocalisedValue(), mIn, TraceErrorCode.TR_E4_22);
			}
			long addressBytes = oldAddress.getAddress() & 0xFFFFFFFF00000000L; // 64-32
			addressBytes |= (long)field(6,0,mIn.read()) << 2;
			addressBytes |= (long)field(6,0,mIn.read()) << 9;
			addressBytes |= (long)mIn.read() << 16;
			addressBytes |= (long)mIn.read() << 24;

			int instructionSet = IS_ARM;
			return fullAddress(addressBytes, instructionSet);
		}
		mIn.advance(4);
		return null;
	}
	
	/**
	 * Resolves the current instruction from an address using the last context's security state,
	 * exception level and width; an ARM encoding counts as A64 when that context is 64-bit. With a
	 * null address or no context yet, the current instruction is left unchanged.
	 */
	void processAddress(AddressRegister address) {

		if (address != null) {
			if (mLastContext == null) {
				//ERROR?
			} else {

				mNonSecure = mLastContext.isNonSecure();
				mExceptionLevel = mLastContext.getExceptionLevel();
				// Hypervisor mode means exception level 2 in non-secure state.
				mHypervisorMode  = (mExceptionLevel == 2 && mNonSecure);
				mSixtyFourBit = mLastContext.isSixtyFoutBit();
				int rawInstructionSet = address.getInstructionSet();

				mInstructionSet = rawInstructionSet == IS_ARM ? mSixtyFourBit ? InstructionSet.A64 : InstructionSet.ARM
						: InstructionSet.THUMB;

				long address2 = address.getAddress();

				mCurrentInstruction = mCallbacks.getInstructionRecord64b(address2, mSixtyFourBit, mNonSecure, mExceptionLevel, mInstructionSet);
			}
		}
	}

	/**
	 * Shifts the history down one slot and puts the new address at index 0, dropping the oldest
	 * entry.
	 */
	private void updateAddressRegisters
			(AddressRegister address) {
		mAddressRegisters[2] = mAddressRegisters[1];
		mAddressRegisters[1] =  mAddressRegisters[0];
		mAddressRegisters[0] = address;
	}

	private AddressRegister fullAddress
			(long addressBytes, int instructionSet) {
		AddressRegister address = new AddressRegister(addressBytes, instructionSet);
		updateAddressRegisters(address);
		return address;
	}

	/**
	 * Reuses history entry field and moves it to the front: [a0, a1, a2] with field 2 becomes [a2,
	 * a0, a1].
	 */
	private AddressRegister exactMatch(int field) throws TraceCorruptedException {
		AddressRegister address = mAddressRegisters[field];

		if (address == null) {
			throw new TraceCorruptedException(Messages.UNINITIALIZED_ADDRESS_REGISTER.getLocalisedValue(), mIn, TraceErrorCode.TR_E4_23);
		}
		updateAddressRegisters(address);

		return address;
	}

	/**
	 * E atoms stop at every N target and also at memory accesses when P0 load and store tracing
	 * are both on.
	 */
	boolean isETarget() {
		if (isNTarget()) {
			return true;
		} else {
			assert(mP0Load == mP0Store);
			if (mP0Load && mP0Store && mCurrentInstruction.isMemoryAccess()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Stops the instruction walk at a branch, ISB, undecodable instruction or implicit branch
	 * point; a missing current instruction also stops it, so the walk cannot run on without a
	 * position.
	 */
	boolean isNTarget() {
		if (mCurrentInstruction == null) {
			debugLog("mCurrentInstruction == null");
			return true;
		}

		if (mCurrentInstruction.isUnknown()) {
			return true;
		}

		if (mCurrentInstruction.isBranch()) {
			return true;
		}

		if (mCurrentInstruction.isISB()) {
			return true;
		}

		if (atImplicitBranchPoint()) {
			return true;
		}

		return false;
	}
	
	private long currentRawAddress() {
		return  mCurrentInstruction.getRawAddress();
	}

	/**
	 * True when pending branch-future information ends at the current instruction's raw address.
	 */
	private boolean atImplicitBranchPoint() {
		if (mDBranchInfo != null) {
			if (mDBranchInfo.end_address == currentRawAddress()) {
				return true;
			}
		}
		return false;
	}


	protected void handleAtom(boolean e)
			throws TraceCorruptedException, TraceDecodeStopException {
		handleAtom(e ? E_ATOM : N_ATOM);
	}
	
	/**
	 * Every atom becomes a P0 element; the AtomElement constructor performs the instruction walk
	 * immediately.
	 */
	protected void handleAtom(int type)
			throws TraceCorruptedException, TraceDecodeStopException {
		P0Element atomElement = new AtomElement(type);
		emitP0Element(atomElement);
	}

	public static void debugLog(String string) {
		if (DEBUG) {
			System.err.println(string);
		}
	}
	
	protected void error(String string) {
	}
	
	/**
	 * Maps each header byte to a PacketType; the constructor fills it once per decoder.
	 */
	PacketType[] mPacketLookupTable = new PacketType[0x100];
	/**
	 * Circular queue of P0 elements indexed by mP0Key modulo mP0KeyMax.
	 */
	private final P0Element[] mP0ElementQueue;
	/**
	 * True only when the source has both data trace and timestamping enabled; it turns on P0 key
	 * records and cancel records.
	 */
	boolean mDataTraceDecode;
	
	/**
	 * A speculative unit of execution. Its fields and constructor run before a subclass
	 * constructor walks instructions, so the saved instruction and instruction set are the
	 * position before the element, which cancel restores. mRecords holds the instruction records
	 * the element created until commit or cancel marks them.
	 */
	public abstract class P0Element {
		private final InstructionRecord mSaveCurrentInstruction;
		private final InstructionSet mSaveInstructionSet;
		protected final ArrayList<TraceInstructionRecord> mRecords = new ArrayList<TraceInstructionRecord>();
		private TraceRecordP0Key mP0KeyRecord;

		protected P0Element() {
			mSaveCurrentInstruction = mCurrentInstruction;
			mSaveInstructionSet = mInstructionSet;
		}

		/**
		 * Marks each record committed so processDelayQueue can release it.
		 */
		public void commit() {
			for (TraceInstructionRecord traceRecord : mRecords) {
				traceRecord.setCommitted();
			}
			mRecords.clear();
		}

		/**
		 * Marks the records cancelled, marks the key record too when data trace is on
		 * (emitP0Element sets it only then), and rewinds the decoder's position.
		 */
		public void cancel() {
			for (TraceInstructionRecord traceRecord : mRecords) {
				traceRecord.setCanceled();
			}
			
			if (mDataTraceDecode) {
				mP0KeyRecord.setCanceled(true);
				
			}

			mCurrentInstruction = mSaveCurrentInstruction;
			mInstructionSet = mSaveInstructionSet;
			mRecords.clear();
		}

		public void setKeyRecord(TraceRecordP0Key p0KeyRecord) {
			mP0KeyRecord = p0KeyRecord;
		}

	}

	/**
	 * Walks from the current instruction to the atom's waypoint, recording every instruction, and
	 * leaves mCurrentInstruction at the instruction that follows it.
	 */
	public class AtomElement extends P0Element {
		private int mAtomType;
		private TraceInstructionRecord mLastRecord;

		public AtomElement(int type) throws TraceCorruptedException {
			mAtomType = type;

			switch (mAtomType) {

			case N_ATOM:
				// A missing position is filled from the return stack before walking.
				checkReturnStack();

				while (!isNTarget()) {
					mRecords.add(addRecord());
					mCurrentInstruction = getNextInstruction();
				}


				// At an implicit branch point a synthetic record stands in for the instruction,
				// and an N atom continues at its fail instruction, the next sequential one.
				if (atImplicitBranchPoint()) {
					TraceInstructionRecord implicitRecord = makeImplicitBranchRecord();
					addTraceRecord(implicitRecord);
					mLastRecord = implicitRecord;
					mRecords.add(mLastRecord);
					mCurrentInstruction = implicitRecord.getInstruction().getFailInstruction();
				} else {
					// Otherwise the waypoint itself is recorded and decoding moves to the next
					// sequential instruction.
					mLastRecord = addRecord();
					mRecords.add(mLastRecord);
					mCurrentInstruction = getNextInstruction();
				}
				break;
			case E_ATOM:
				checkReturnStack();

				while (!isETarget()) {
					mRecords.add(addRecord());
					mCurrentInstruction = getNextInstruction();
				}

				// An E atom continues at the implicit branch's pass instruction.
				if (atImplicitBranchPoint()) {
					TraceInstructionRecord implicitRecord = makeImplicitBranchRecord();
					addTraceRecord(implicitRecord);
					mLastRecord = implicitRecord;
					mRecords.add(mLastRecord);
					mCurrentInstruction = implicitRecord.getInstruction().getPassInstruction();
				} else {
					if (mCurrentInstruction.isBranch() ) {

						// The instruction after a linking branch is pushed as the return address,
						// encoded 1 for Thumb and 0 otherwise.
						if (mCurrentInstruction.isLink() ) {
							//push the return address on the stack
							InstructionRecord instruction = getNextInstruction();
							AddressRegister addressRegister = new AddressRegister(instruction.getRawAddress(), instruction.getInstructionSet().isThumb() ? 1 : 0);
							mReturnStack.pushReturnAddress(addressRegister);
						}
						BranchFutureFields bf = mCurrentInstruction.getBranchFutureFields();
						// Branch-future offsets are relative to the end of this instruction; the
						// jump and end addresses become absolute here and replace any pending
						// info.
						if (bf != null) {
							long nextAddress = currentRawAddress() + mCurrentInstruction.getOpcodeSize();
							DBranchInfo dBranchInfo = new DBranchInfo(nextAddress + bf.mOffset, nextAddress + bf.mEndOffset, bf.mLF, bf.mT16ind);

							mDBranchInfo = dBranchInfo;
						}
					}
					mLastRecord =  addRecord();
					mRecords.add(mLastRecord);
					// pass() positions decoding for the taken path.
					pass();
				}
				break;
			}
		}

		/**
		 * Builds a synthetic instruction at the current address whose pass instruction is the jump
		 * target (or mNonprofiled when t16ind is set) and whose fail instruction is the next
		 * sequential one; the caller queues the record.
		 */
		private TraceInstructionRecord makeImplicitBranchRecord() {
			InstructionRecord passInstruction = mDBranchInfo.t16ind?mNonprofiled:getInstructionRecord(mDBranchInfo.jump_address);
			InstructionRecord failInstruction = getNextInstruction();
			InstructionRecord implicit = new InstructionRecord(mCurrentInstruction.getEngineAddress(), null, mCurrentInstruction.getInstructionSet());
			implicit.setDisassembly("Implicit branch");
			implicit.setPassFailInstructions(passInstruction, failInstruction);
			TraceInstructionRecord implicitRecord = new TraceInstructionRecord();
			implicitRecord.setInstruction(implicit);
			
			return implicitRecord;
		}

		private InstructionRecord getNextInstruction() {
			return getInstructionRecord(mCurrentInstruction.getNextIAddress(), mCurrentInstruction.getInstructionSet());
		}

		/**
		 * Flips E and N, marks the waypoint record mispredicted and recomputes the position from
		 * that waypoint: pass() for the new E, the next sequential instruction for the new N.
		 */
		public void mispredict() {
			if (mAtomType == E_ATOM) {
				mAtomType = N_ATOM;
			}
			else {
				mAtomType = E_ATOM;
			}

			mLastRecord.setMispredicted();
			mCurrentInstruction = mLastRecord.getInstruction();
			if (mAtomType==E_ATOM) {
				pass();
			}
			else {
				mCurrentInstruction = getNextInstruction();
			}

		}

		/**
		 * An N atom's waypoint record is also marked failed.
		 */
		@Override
		public void commit() {
			super.commit();
			if (mAtomType == N_ATOM) {
				mLastRecord.setFailed();
			}
		}

	}
	
	/**
	 * The exception number is looked up in one of two tables, selected by mCortexM.
	 */
	@Override
	protected ITraceException getTraceException(int exceptionNumber) {
		ITraceException exception;
		if (mCortexM) {
			exception= TraceExceptionMClassETMv4.get(exceptionNumber);
		} else {
			exception = TraceExceptionNonMClassETMv4.get(exceptionNumber);
		}
		
		return exception;
	}

	

	/**
	 * Records instructions from the current position up to the exception's address, then emits an
	 * exception record for a non-zero type and moves to the address.
	 */
	public class ExceptionElement extends P0Element {

		private TraceExceptionRecord mExceptionRecord;

		public ExceptionElement(int exceptionType, AddressRegister address2) {
			ITraceException exception = getTraceException(exceptionType) ;

			if (address2 != null) {
				try {
					IAddress targetAddress = mCurrentInstruction.getEngineAddress().getAddressSpace().createAddress(address2.getAddress());

					// Stops at the first undecodable instruction with a warning rather than
					// stepping past it; if the current address is already at or beyond the target,
					// nothing is recorded.
					while (mCurrentInstruction.getEngineAddress().compareTo(targetAddress) < 0) {
						mRecords.add(addRecord());
						if (mCurrentInstruction.isUnknown()) {
							TraceMessageRecord info = new TraceWarningRecord(Messages.UNABLE_TO_DECODE.format(mCurrentInstruction.getEngineAddress(), targetAddress));
							addTraceRecord(info);
							break;
						} else {
							long address = mCurrentInstruction.getNextAddress();
							mCurrentInstruction = mCallbacks.getInstructionRecord64b(address, mSixtyFourBit, mNonSecure, mExceptionLevel, mInstructionSet);
						}
					}
				} catch (DebugException e) {
					// If the target address cannot be built, only a warning is added;
					// processAddress below still moves to address2.
					addTraceRecord(new TraceWarningRecord(Messages.FAILED_TO_CREATE_ADDRESS.format(HexNumberHelper.longToHexString(address2.getAddress()))));
				}
			}
			
			if (exceptionType != 0) {
				mExceptionRecord = new TraceExceptionRecord(exception);
				addTraceRecord(mExceptionRecord);
			}
			
			// processAddress ignores a null address, so an exception without an address keeps the
			// current position.
			processAddress(address2);
		}

		@Override
		public void cancel() {
			super.cancel();
			// No record exists for exception type 0
			if (mExceptionRecord != null) {
				mExceptionRecord.setCanceled();
			}
		}
	}

	/**
	 * Records count instructions from the current position, advancing with executeInstruction,
	 * then moves to the address if one was given.
	 */
	public class QElement extends P0Element {

		public QElement(int count, AddressRegister address) throws TraceCorruptedException {
			checkReturnStack();
			for (int i = 0; i < count; ++i) {
				mRecords.add(addRecord());
				executeInstruction();
			}
			if (address != null) {
				processAddress(address);
			}
		}
		
		
	}
	

	/**
	 * Wraps an index into 0 to mP0KeyMax - 1 for inputs down to -mP0KeyMax: with 8 slots, -1
	 * becomes 7.
	 */
	private final int normalizeP0ElementQueueIndex(int in) {
		return (in + mP0KeyMax) % mP0KeyMax;
	}
	

	/**
	 * Fills the header lookup table (every byte 0x00 to 0xFF matches some PacketType, so the null
	 * test never fires) and takes queue size, key counts and modes from the trace source, which
	 * must be an IETMv4TraceSource.
	 */
	public TraceDecoderETM4X(TraceCallbacks callBacks,
			ITraceCollector idleCollector, IARMCoreTraceSource source, IArchitecture architecture) {
		super(callBacks, idleCollector, source, architecture);

		for (int headerByte = 0; headerByte < 0x100; ++headerByte) {
			PacketType packetType = PacketType.find(headerByte);
			if (packetType == null) {
				throw new NullPointerException();
			}
			mPacketLookupTable[headerByte] = packetType;
		}

		IETMv4TraceSource traceSource = (IETMv4TraceSource) mTraceSource;
		
		mDataTraceDecode = traceSource.dataTraceEnabled() && traceSource.timestampingEnabled();
		
		mNumConditionKeys = traceSource.getNumCondKeys();
		mConditionKeyMod = mNumConditionKeys > 0 ? mNumConditionKeys : 1;
		mNumSpecialCondKeys = traceSource.getNumSpecialCondKeys();
		int numP0Keys = traceSource.getNumP0Keys();
		mP0KeyMax = numP0Keys == 0 ? 1 : numP0Keys;
		mMaxSpecDepth = traceSource.getMaxSpeculationDepth();
		mCommOpt = traceSource.getCommitMode();
		mVMIDBytes = traceSource.getVMIDSize();

		mP0ElementQueue = new P0Element[mP0KeyMax];
		mP0Key = 0;
	}
	
	/**
	 * Stores the element at mP0Key and advances the key. With speculation enabled, a full window
	 * commits the oldest element first: max depth 4 and depth 4 commit one (depth 3), then the new
	 * element brings it back to 4. With speculation disabled, the element is committed at once and
	 * the depth is not tracked.
	 */
	private void emitP0Element(P0Element element) throws TraceCorruptedException, TraceDecodeStopException {
		if (mCurrentSpeculationDepth > mP0KeyMax) {
			error();
		}

		if (mMaxSpecDepth != 0) {
			if (mCurrentSpeculationDepth >= mMaxSpecDepth) {
				commitOldestElement();
			}
			++mCurrentSpeculationDepth;
		}

		mP0ElementQueue[mP0Key] = element;
		
		if (mDataTraceDecode) {
			// The key record is queued behind the element's own instruction records, which were
			// queued while it was being built.
			TraceRecordP0Key p0KeyRecord = new TraceRecordP0Key(mP0Key);
			element.setKeyRecord(p0KeyRecord);
			addTraceRecord(p0KeyRecord);
		}

		if (mMaxSpecDepth == 0) {
			commitElement(element);
		}
		mP0Key = normalizeP0ElementQueueIndex(mP0Key + 1);
	}

	
	private void error() {
		
	}

	/**
	 * The oldest live element sits depth slots behind mP0Key: with 8 slots, key 2 and depth 3,
	 * that is slot 7.
	 */
	private void commitOldestElement() throws TraceCorruptedException, TraceDecodeStopException {
		if (mCurrentSpeculationDepth < 1) {
			error();
		}
		int oldestElement = normalizeP0ElementQueueIndex(mP0Key - mCurrentSpeculationDepth);
		commitElement(mP0ElementQueue[oldestElement]);
		mP0ElementQueue[oldestElement] = null;
		--mCurrentSpeculationDepth;
	}

	/**
	 * A null slot is only logged; the delay queue is drained after every commit either way.
	 */
	private void commitElement(P0Element p0Element) throws TraceCorruptedException, TraceDecodeStopException {
		if (p0Element == null) {
			debugLog("p0Element == null");
		} else {
			p0Element.commit();
		}
		
		processDelayQueue();
	}

	
	/**
	 * Loops until the buffer runs out: find A-sync if asked, then a Trace Info packet, then decode
	 * packets. Corruption queues an error record and restarts the search from the reader's current
	 * position. End of buffer flushes every queued record, resolved or not, before rethrowing;
	 * other stop exceptions leave the queue as it is.
	 */
	@Override
	protected void process(boolean findASync)
			throws TraceDecodeStopException {
		try {
			while (true) {
				try {
					if (findASync) {
						findASync(ASYNC_ZERO_COUNT );
					}
					findTraceInfo(MAX_TRACE_INFO_SKIP);

					processPackets();
				} catch (TraceCorruptedException e) {
					addTraceRecord(new TraceErrorRecord(e));
				}
				
			}
		} catch (TraceDecodeEndOfBufferException e) {
			flushDelayQueue();
			throw e;
		}
	}

	private int getNextPacketHeader() throws TraceDecodeEndOfBufferException, TraceDecodeCanceledByUserException, TraceDecodeBufferException {

		return mIn.read();
	}

	/**
	 * Skips packets without changing state, ignoring corrupt ones, until a Trace Info header is
	 * found; that packet is read and applied. Gives up after 101 headers, since the loop check
	 * uses MAX_TRACE_INFO_SKIP.
	 */
	private void findTraceInfo(int maxSkipPackets) throws TraceDecodeStopException,
			TraceCorruptedException {
		int skippedCount = 0;

		do {
			int ch = getNextPacketHeader();
			PacketType packetType = mPacketLookupTable[ch];
			if (packetType == PacketType.TraceInfo) {
				packetType.read(this, ch);
				return;
			} else {
				try {
					packetType.skip(this, ch);
				} catch (TraceCorruptedException e) {
					
				}
			}
		} while ( ++skippedCount <= MAX_TRACE_INFO_SKIP);
		
		throw new TraceCorruptedException(Messages.TRACE_INFO_NOT_FOUND.getLocalisedValue(), mIn, TraceErrorCode.TR_E4_25);
	}

	/**
	 * Never returns normally; it ends only by an exception such as a corrupt packet or end of
	 * buffer.
	 */
	private void processPackets() throws TraceDecodeStopException,
			TraceCorruptedException {
		while (true) {
			int ch = getNextPacketHeader();
			PacketType packetType = mPacketLookupTable[ch];
			packetType.read(this, ch);
		}
	}
	
	/**
	 * Also zeroes the address history and drops any branch-future information.
	 */
	@Override
	protected void clearDecodeState() {
		super.clearDecodeState();
		clearAddressRegisters();
		mDBranchInfo = null;
	}

	/**
	 * Sets every history entry to address 0 with ARM encoding, so short and 32-bit address forms
	 * have a base.
	 */
	protected void  clearAddressRegisters() {
		mAddressRegisters[0] = new AddressRegister(0L, 0);
		mAddressRegisters[1] = new AddressRegister(0L, 0);
		mAddressRegisters[2] = new AddressRegister(0L, 0);
	}

	/**
	 * Emits every queued record in order, whatever its commit state.
	 */
	protected void flushDelayQueue() throws TraceDecodeStopException {
		for (TraceRecord traceRecord : mOutputDelayQueue) {
			super.addTraceRecord(traceRecord);
		}
		mOutputDelayQueue.clear();
	}
	
	@Override
	protected void  flush() throws TraceDecodeStopException {
	}

	/**
	 * Releases records from the head of the queue until it meets an instruction record that is
	 * neither committed nor cancelled; records of any kind behind that one wait too, which keeps
	 * the output in order.
	 */
	private void processDelayQueue() throws TraceDecodeStopException {
		while (!mOutputDelayQueue.isEmpty()) {
			TraceRecord record = mOutputDelayQueue.peek();
			if (record instanceof TraceInstructionRecord) {

				TraceInstructionRecord instructionRecord = (TraceInstructionRecord) record;
				boolean canceled = instructionRecord.isCanceled();
				boolean committed = instructionRecord.isCommitted();

				if (!canceled && !committed) {
					return;
				}
			}
			super.addTraceRecord(mOutputDelayQueue.poll());
		}
	}
	
	
	/**
	 * Acts only when there is no current instruction: pops the latest return address and moves
	 * there, or throws when the stack is empty.
	 */
	void checkReturnStack() throws TraceCorruptedException {

		if (mCurrentInstruction == null) {
			AddressRegister returnAddress = mReturnStack.popReturnStack();

			if (returnAddress == null) {
				throw new TraceCorruptedException(Messages.EMPTY_RETURN_ADDRESS_STACK.getLocalisedValue(), mIn, TraceErrorCode.TR_E4_24);
			} else {
				//TODO: double check it's ok for exception context to be updated?
				processAddress(returnAddress);
			}
		}
	}

	public IETMv4TraceSource getETMv4TraceSource() {
		return (IETMv4TraceSource) mTraceSource;
	}

	public int getP0KeyMax() {
		return mP0KeyMax;
	}
}
