/*
 * Decodes a byte stream of data-trace packets into trace records passed to an ITraceCollector. The
 * constructor turns the bit patterns of two enums into 256-entry lookup tables, one for header
 * bytes and one for the first byte of extension packets. process(out) must be called to set the
 * collector; it skips to the first async sequence, then reads header bytes and runs the matching
 * handler. Handlers read their payloads from the same reader and share decoder state: address
 * registers, P1/P2 keys, index, endianness and last timestamp. On a corrupted packet the stack
 * trace is printed and decoding resumes after the next async sequence.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IETMv4TraceSource;
import com.belbelio.debug.dtsl.interfaces.ITimestampMapper;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.events.trace.TraceReader;
import com.belbelio.debug.trace.decode.exceptions.TraceCorruptedException;
import com.belbelio.debug.trace.decode.exceptions.TraceErrorCode;
import com.belbelio.util.GrayCode;

public class TraceDecoderETM4XData {

	/**
	 * Common signature for header-byte handlers and extension-subpacket handlers, so both lookup
	 * tables can hold either kind.
	 */
	interface PacketProcessor {
		void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException;
	}

	/**
	 * Each constant pairs a header-byte pattern ('0'/'1' must match, 'x' is ignored) with the
	 * handler for it; constants that don't override process use the empty default and consume only
	 * the header byte.
	 */
	enum PacketType implements PacketProcessor {

		Extension("b00000000") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				int firstPayloadByte = decoder.mIn.read();
				// The first payload byte selects the subpacket through the second table and is
				// passed on as that handler's header byte.
				PacketProcessor packetProcessor = decoder.mExtensionSubpacketLookupTable[firstPayloadByte];
				packetProcessor.process(decoder, firstPayloadByte);
			}
		},

		UnnumberedDataSyncMarker("b00000001") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				decoder.addTraceRecord(new TraceRecordDataTrace.UnNumberedSyncMarker());
			}

		},

		Timestamp("b00000010") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				// Starts from the previous raw value because a packet may replace only its low
				// bits; bits not covered keep their old values.
				long ts = decoder.mLastDataTimestamp;

				boolean c = true;
				// Each byte gives 7 bits at offset 7*i, with bit 7 meaning another byte follows;
				// e.g. 0x85 then 0x01 sets the low 14 bits to 5 + (1 << 7) = 133.
				for (int i = 0; i < 8 && c; i++) {
					int data = decoder.mIn.read();

					int val = field(6, 0, data);
					c = bit(7, data);

					ts = TraceDecoderETM4XData.insertField(ts, val, 7, 7 * i);
				}
				// A ninth byte is read only if all eight had the continuation bit, and it supplies
				// a full 8 bits at 56..63.
				if (c) {
					int data = decoder.mIn.read();
					ts = TraceDecoderETM4XData.insertField(ts, data, 8, 56);
				}

				decoder.setTimestamp(ts);
			}

		},

		Supression("b00000011") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				decoder.addTraceRecord(new TraceInfoRecord("Data Trace Supression Packet"));
			}

		},

		Event("b00000100"),

		IgnorePacketDataStream("b00000101") {},

		Reserved2("b0000011x"),
		Reserved3("b00001xxx"),

		P1Format1("b0111xxxx") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				// The low 4 header bits select the Table61 row that gives the base register, the
				// left-key handling and which optional fields follow.
				int code = field(3, 0, headerByte);
				Table61 entry = Table61.values()[code];
				long address = decoder.mDataAddressRegs[entry.mAddressRegister];

				// Up to four 7-bit address groups with continuation in bit 7, filling bits 0..27
				// of the base register value.
				boolean c = true;
				for (int i = 0; i < 4 && c; i++) {
					int data = decoder.mIn.read();
					c = bit(7, data);

					address = insertField(address, data, 7, i * 7);
				}

				boolean b = false;
				// A fifth byte supplies address bits 28..31; its bit 7 says whether 32 more
				// address bits follow after the key and index fields.
				if (c) {
					int data = decoder.mIn.read();
					address = insertField(address, data, 4, 28);
					b = bit(7, data);
				}

				// Offset 0 in the table means the left key is given explicitly; any other offset,
				// negative included, moves the current key modulo its limit.
				if (entry.mP1LeftKeyOffset == 0) {
					decoder.mP1LeftKey = decoder.mIn.readVariableLengthInt();
				} else {
					decoder.updateP1LeftKey(entry.mP1LeftKeyOffset);
				}

				int p1RightHandKey;
				if (entry.mReadRightHandKey) {
					p1RightHandKey = decoder.mIn.readVariableLengthInt();
					// A special key (at or above the right-key limit) is emitted for this record
					// but isn't kept as the running right key.
					if (!decoder.isSpecialKey(p1RightHandKey)) {
						decoder.mP1RightKey = p1RightHandKey;
					}
				} else {
					decoder.updateP1RightKey(1);
					p1RightHandKey = decoder.mP1RightKey;
				}

				int index = 0;
				TraceRecordDataTrace.Endian endianness = decoder.mEndianness;

				if (entry.mReadIndex) {
					int value = decoder.mIn.readVariableLengthInt();

					endianness = bit(6, value) ? TraceRecordDataTrace.Endian.BIG : TraceRecordDataTrace.Endian.LITTLE;
					// Index bits 0..4 come from value bits 0..4 and the rest from bits 7 up,
					// skipping bits 5 and 6; e.g. 0x85 gives LITTLE endian and index 5 | (1 << 5)
					// = 37.
					index = field(4, 0, value) | (field(31, 7, value) << 5);
				}

				// When no index field is present, the index resets to 0 and the previous
				// endianness carries over.
				decoder.mP1Index = index;
				decoder.mEndianness = endianness;

				if (b) {
					int value = decoder.mIn.readInt();
					address = insertField(address, value, 32, 32);
				}

				// The registers are updated before emitting so register 0 holds this address for
				// later compressed packets.
				decoder.updateAddressRegs(address, entry.mAddressRegister);
				decoder.emitP1Record(address, p1RightHandKey);
			}

		},

		P1Format2("b10xxxxxx") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				// tt selects the base register; tt 3 reuses register 0 but moves the left key by 2
				// instead of 1.
				int tt = field(1, 0, headerByte);
				int addr = field(5, 2, headerByte);

				int reg = tt == 3 ? 0 : tt;
				int leftKeyOffset = tt == 3 ? 2 : 1;

				long address = decoder.mDataAddressRegs[reg];

				// Only bits 2..5 are replaced and bits 0..1 are cleared; e.g. header 0x9B gives tt
				// 3, addr 6 and low bits 0x18 on register 0.
				address = address & ~0x3f;
				address = address | (addr << 2);

				decoder.updateAddressRegs(address, reg);
				decoder.updateP1RightKey(1);

				decoder.mP1Index = 0;

				decoder.updateP1LeftKey(leftKeyOffset);

				decoder.emitP1Record(address);
			}

		},

		P1Format3("b000101xx") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				int addr = decoder.mIn.read();
				int tt = field(1, 0, headerByte);

				int reg = tt == 3 ? 0 : tt;
				int leftKeyOffset = tt == 3 ? 2 : 1;

				long address = decoder.mDataAddressRegs[reg];

				// The payload byte fills bits 2..9, so up to 1 KB from the base address can be
				// reached.
				address = address & ~0x03ff;
				address = address | (addr << 2);

				decoder.updateAddressRegs(address, reg);
				decoder.updateP1RightKey(1);
				decoder.mP1Index = 0;

				decoder.updateP1LeftKey(leftKeyOffset);

				decoder.emitP1Record(address);
			}

		},

		P1Format4("b0110xxxx") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				int tt = field(1, 0, headerByte);
				int addr = field(3, 2, headerByte);

				int reg = tt == 3 ? 0 : tt;
				int leftKeyOffset = tt == 3 ? 2 : 1;

				long address = decoder.mDataAddressRegs[reg];

				// The 2-bit addr field fills bits 2..3 only.
				address = address & ~0xf;
				address = address | (addr << 2);

				decoder.updateAddressRegs(address, reg);

				decoder.updateP1RightKey(1);
				decoder.mP1Index = 0;
				decoder.updateP1LeftKey(leftKeyOffset);

				decoder.emitP1Record(address);
			}

		},

		P1Format5("b11111xxx") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				// Bits 1..0 give one to four records; bit 2 chooses between a new left key with
				// index 0 and the same left key with the next index.
				int cc = field(1, 0, headerByte);
				int elementCount = cc + 1;

				boolean l = bit(2, headerByte);

				for (int i = 0; i < elementCount; i++) {
					if (l) {
						decoder.mP1Index = 0;
						decoder.updateP1LeftKey(1);
					} else {
						decoder.mP1Index++;
					}

					decoder.updateP1RightKey(1);
					// Each record carries no address, only the keys and index that identify it.
					decoder.emitP1RecordNoAddress();
				}
			}

		},

		P1Format6("b1111011x") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				boolean l = bit(0, headerByte);
				int rhkey = decoder.mIn.readVariableLengthInt();

				if (l) {
					decoder.mP1Index = 0;
					decoder.updateP1LeftKey(1);
				} else {
					decoder.mP1Index++;
				}

				decoder.updateP1RightKey(1);

				// The right key has already advanced by 1, and a non-special explicit key replaces
				// it; the record always carries the key as read.
				if (!decoder.isSpecialKey(rhkey)) {
					decoder.mP1RightKey = rhkey;
				}

				decoder.emitP1RecordNoAddress(rhkey);
			}

		},

		P1Format7("b11110101") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				// Emits no output; only sets the top byte of address register 0.
				int addr = decoder.mIn.read();

				long base = decoder.mDataAddressRegs[0];
				decoder.mDataAddressRegs[0] = TraceDecoderETM4XData.insertField(base, addr, 8, 56);
			}

		},

		P2Format1("b0010xxxx") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				// Decode size as number of bytes.
				final int sizeCode = field(2, 0, headerByte);

				final int dataBytes;
				switch (sizeCode) {
				case 0x0:
				case 0x1:
				case 0x2:
				case 0x3:
				case 0x4:
					dataBytes = sizeCode;
					break;

				case 0x5:
					dataBytes = 6;
					break;

				case 0x6:
					dataBytes = 8;
					break;
				case 0x7:
				default:
					throw new TraceCorruptedException("BAD_P2F1_SIZE_CODE", decoder.mIn, TraceErrorCode.TR_E4D_1);
				}

				// Bit 3 says an explicit left key follows; a special explicit key still advances
				// the running key by 1 but is the key placed in the record.
				final boolean containsKey = bit(3, headerByte);
				int thisLeftKey;
				if (containsKey) {
					thisLeftKey = decoder.mIn.readVariableLengthInt();

					if (decoder.isSpecialKey(thisLeftKey)) {
						decoder.updateP2LeftKey(1);
					} else {
						decoder.mP2LeftKey = thisLeftKey;
					}
				} else {
					// Update key.
					decoder.updateP2LeftKey(1);
					thisLeftKey = decoder.mP2LeftKey;
				}
				// The byte count decoded above may be 0, which yields a value of 0 with no payload
				// read.
				long out = decoder.readDataBytesIntoLong(dataBytes);

				decoder.emitP2Packet(out, thisLeftKey, decoder.mIn.getApproximateBufferPosition());
			}

		},

		P2Format2("b00110xxx") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				// The low 3 bits index Table69, which gives the payload size and the left-key
				// step.
				int code = field(2, 0, headerByte);
				Table69 entry = Table69.values()[code];

				long out = decoder.readDataBytesIntoLong(entry.mDataBytes);
				decoder.updateP2LeftKey(entry.mLeftHandKeyOffset);

				decoder.emitP2Packet(out, decoder.mP2LeftKey, decoder.mIn.getApproximateBufferPosition());
			}

		},

		P2Format3("b010xxxxx") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				final int ko = field(2, 0, headerByte);
				final boolean t = bit(3, headerByte);
				final boolean s = bit(4, headerByte);
				// Bit 4 selects 8 or 4 payload bytes; bit 3 selects a step of ko - 8 (-8..-1) or
				// ko + 2 (2..9); e.g. 0x4B reads 4 bytes and steps the key by -5.
				final int dataBytes = (s ? 8 : 4);
				int leftHandKeyOffset = (t ? ko - 8 : ko + 2);

				long out = decoder.readDataBytesIntoLong(dataBytes);
				decoder.updateP2LeftKey(leftHandKeyOffset);

				decoder.emitP2Packet(out, decoder.mP2LeftKey, decoder.mIn.getApproximateBufferPosition());
			}

		},

		P2Format4("b000100xx") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				int v = field(1, 0, headerByte);
				// The value is coded in the header itself as 1..4, with no payload bytes.
				long out = v + 1;

				decoder.updateP2LeftKey(1);
				decoder.emitP2Packet(out, decoder.mP2LeftKey, decoder.mIn.getApproximateBufferPosition());
			}

		},

		P2Format5("b00011xxx") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				// One data value, preceded by cnt + 1 address-less P1 records.
				final int cnt = field(1, 0, headerByte);
				// Only bit 2 is taken, so the size table is indexed by 0 or 1.
				final int s = field(2, 2, headerByte);
				final int dataBytes = new int[] { 4, 8 }[s];
				// The value is read before the P1 records are emitted, so their buffer positions
				// fall after the data bytes.
				long out = decoder.readDataBytesIntoLong(dataBytes);

				for (int i = 0; i <= cnt; i++) {
					decoder.mP1Index++;
					decoder.updateP1RightKey(1);
					decoder.emitP1RecordNoAddress();
				}

				decoder.updateP2LeftKey(1);
				decoder.emitP2Packet(out, decoder.mP2LeftKey, decoder.mIn.getApproximateBufferPosition());
			}

		},

		P2Format6("b00111xxx") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				// 2-value tuples.
				final int ccc = field(2, 0, headerByte);

				{
					// Positions are captured before each read so each value record points at its
					// own bytes.
					long pos1 = decoder.mIn.getApproximateBufferPosition();
					int data0 = decoder.mIn.readInt();
					long pos2 = decoder.mIn.getApproximateBufferPosition();
					int data1 = decoder.mIn.readInt();

					// Only counts 1..4 produce address-less P1 records; counts 0, 5, 6 and 7
					// produce none.
					int count = ccc;
					if (count <= 4 && count > 0) {
						for (int i = 0; i <= count - 1; i++) {
							decoder.mP1Index++;
							decoder.updateP1RightKey(1);
							decoder.emitP1RecordNoAddress();
						}
					}

					// Counts 5 and 6 step the left key by 2 and 3 before the first value; all
					// other counts step it by 1.
					int offset;
					switch (ccc) {
					case 0:
						offset = 1;
						break;
					case 1:
						offset = 1;
						break;
					case 2:
						offset = 1;
						break;
					case 3:
						offset = 1;
						break;
					case 4:
						offset = 1;
						break;
					case 5:
						offset = 2;
						break;
					case 6:
						offset = 3;
						break;
					default:
						offset = 1;
					}

					decoder.updateP2LeftKey(offset);
					decoder.emitP2Packet(data0, decoder.mP2LeftKey, pos1);

					decoder.updateP2LeftKey(1);
					decoder.emitP2Packet(data1, decoder.mP2LeftKey, pos2);
				}
			}

		},

		Reserved4("b110xxxxx"),
		Reserved5("b1110xxxx"),
		Reserved6("b111100xx"),
		Reserved7("b11110100"),

		;

		/**
		 * Mask and value derived from the pattern, one bit per character from most significant
		 * down.
		 */
		private int mMask, mValue;

		/**
		 * Characters other than 0, 1 and x are ignored, so the leading 'b' adds no bit; e.g.
		 * "b0111xxxx" gives mask 0xF0 and value 0x70.
		 */
		private PacketType(String pattern) {
			int mask = 0, value = 0;
			for (char c : pattern.toCharArray()) {
				switch (c) {
				case '0':
					mask = ((mask << 1) + 1);
					value = ((value << 1) + 0);
					break;
				case '1':
					mask = ((mask << 1) + 1);
					value = ((value << 1) + 1);
					break;
				case 'x':
				case 'X':
					mask = ((mask << 1) + 0);
					value = ((value << 1) + 0);
					break;
				}
			}
			mMask = mask;
			mValue = value;
		}

		private boolean matches(int headerByte) {
			if ((headerByte & mMask) == mValue) {
				return true;
			}
			return false;
		}

		/**
		 * Returns the first constant in declaration order whose pattern matches, or null if none
		 * does, so order decides overlapping patterns.
		 */
		public static PacketProcessor find(int headerByte) {
			for (PacketType packetType : values()) {
				if (packetType.matches(headerByte)) {
					return packetType;
				}
			}
			return null;
		}

		/**
		 * Default handler: the header byte is consumed and nothing is emitted or changed.
		 */
		@Override
		public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
		}
	}

	/**
	 * Same scheme as PacketType, but matched against the first payload byte of an extension
	 * packet.
	 */
	enum ExtensionSubPacket implements PacketProcessor {

		Async("b00000000") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				// With the 0x00 header and 0x00 first payload byte already read, nine more zeros
				// and a 0x80 make up the full async sequence.
				for (int i = 0; i < 9; i++) {
					int data = decoder.mIn.read();
					if (data != 0x00) {
						throw new TraceCorruptedException("BAD_ASYNC_PACKET", decoder.mIn, TraceErrorCode.TR_E4D_2);
					}
				}

				int data = decoder.mIn.read();
				if (data != 0x80) {
					throw new TraceCorruptedException("BAD_ASYNC_PACKET", decoder.mIn, TraceErrorCode.TR_E4D_3);
				}
			}

		},

		/**
		 * Matches every even byte, but 0x00 is declared first, so find returns Async for it.
		 */
		Reserved1("bxxxxxxx0"),

		TraceInfo("b00000001") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				int payloadControlByte = decoder.mIn.read();

				// A set bit 7 in the control byte is treated as corruption; otherwise all decoder
				// state is reset.
				boolean c = bit(7, payloadControlByte);
				if (c) {
					throw new TraceCorruptedException("BAD_DATA_TRACE_INFO_PACKET", decoder.mIn, TraceErrorCode.TR_E4D_4);
				}

				decoder.clearState();
			}

		},

		Discard("b00000011") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				final TraceInfoRecord traceRecord = new TraceRecordDataDiscard("Data Trace Discard Packet");
				decoder.addTraceRecord(traceRecord);
			}

		},

		Overflow("b00000101") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				decoder.addTraceRecord(new TraceRecordOverflow("Data Trace Overflow Packet"));
			}

		},

		Reserved2("b00000111"),
		Reserved3("b00001xx1"),

		NumberedDataSyncMarker("b0001xxx1") {

			@Override
			public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
				// The marker number comes from bits 3..1 of the subpacket byte.
				int dataSuncMarkerNumber = field(3, 1, headerByte);
				decoder.addTraceRecord(new TraceRecordDataTrace.NumberedSyncMarker(dataSuncMarkerNumber));
			}

		},

		Reserved4("b001xxxx1"),
		Reserved5("b01xxxxx1"),
		Reserved6("b1xxxxxx1"),
		;

		private int mMask, mValue;

		private ExtensionSubPacket(String pattern) {
			int mask = 0, value = 0;
			for (char c : pattern.toCharArray()) {
				switch (c) {
				case '0':
					mask = ((mask << 1) + 1);
					value = ((value << 1) + 0);
					break;
				case '1':
					mask = ((mask << 1) + 1);
					value = ((value << 1) + 1);
					break;
				case 'x':
				case 'X':
					mask = ((mask << 1) + 0);
					value = ((value << 1) + 0);
					break;
				}
			}
			mMask = mask;
			mValue = value;
		}

		private boolean matches(int headerByte) {
			if ((headerByte & mMask) == mValue) {
				return true;
			}
			return false;
		}

		public static PacketProcessor find(int headerByte) {
			for (ExtensionSubPacket packetType : values()) {
				if (packetType.matches(headerByte)) {
					return packetType;
				}
			}
			return null;
		}

		@Override
		public void process(TraceDecoderETM4XData decoder, int headerByte) throws TraceCorruptedException, TraceDecodeStopException {
		}
	}

	/**
	 * Rows indexed by the low 4 header bits of P1Format1: base register, left-key step (0 means
	 * read explicitly), and whether a right key and an index field follow.
	 */
	static enum Table61 {
		b0000(0, -2, false, false),
		b0001(0, -1, false, false),
		b0010(0, 1, false, false),
		b0011(0, 2, false, false),
		b0100(0, 3, false, false),
		b0101(1, 1, false, false),
		b0110(1, 2, false, false),
		b0111(1, 3, false, false),
		b1000(2, 1, false, false),
		b1001(2, 2, false, false),
		b1010(0, 0, false, false),
		b1011(1, 0, false, false),
		b1100(2, 0, false, false),
		b1101(0, 0, true, false),
		b1110(0, 1, false, true),
		b1111(0, 0, true, true);

		final int mAddressRegister;
		final int mP1LeftKeyOffset;
		final boolean mReadRightHandKey;
		final boolean mReadIndex;

		Table61(int addressRegister, int p1LeftKeyOffset, boolean readRightHandKey, boolean readIndex) {
			mAddressRegister = addressRegister;
			mP1LeftKeyOffset = p1LeftKeyOffset;
			mReadRightHandKey = readRightHandKey;
			mReadIndex = readIndex;
		}
	}

	/**
	 * Rows indexed by the low 3 header bits of P2Format2; the first argument is the left-key step
	 * and the second the payload byte count.
	 */
	static enum Table69 {
		b000(2, 0),
		b001(2, 1),
		b010(2, 2),
		b011(3, 0),
		b100(3, 1),
		b101(3, 2),
		b110(-1, 1),
		b111(-1, 2);

		final int mLeftHandKeyOffset;
		final int mDataBytes;

		Table69(int leftHandKeyOffset, int dataBytes) {
			mLeftHandKeyOffset = leftHandKeyOffset;
			mDataBytes = dataBytes;
		}
	}

	/**
	 * Raw timestamp as received, before Gray decoding or mapping, so later partial timestamps
	 * merge into the encoded value.
	 */
	long mLastDataTimestamp;
	/**
	 * Address history with index 0 the most recent; updateAddressRegs shifts older values towards
	 * index 2.
	 */
	long mDataAddressRegs[] = new long[3];

	TraceRecordDataTrace.Endian mEndianness;
	int mP1LeftKey;
	int mP1RightKey;
	int mP2LeftKey;
	/**
	 * Right-key limit: P1 keys minus special P1 keys; keys at or above it are special, and it also
	 * bounds the P2 left key.
	 */
	int mP1RightKeyMax;
	/**
	 * Left-key limit, taken from the P0 key count.
	 */
	int mP1LeftKeyMax;

	/**
	 * Position of the current element under the current left key, reset on a new left key and
	 * incremented for following elements.
	 */
	int mP1Index;

	protected TraceReader mIn;

	private PacketProcessor[] mPacketLookupTable;

	PacketProcessor[] mExtensionSubpacketLookupTable;

	private ITraceCollector mOut;

	private int mDataAddressSize;

	private int mDataAddressValidSize;

	private int mDataValueSize;

	private IETMv4TraceSource mTraceSource;

	/**
	 * Reads key limits and sizes once from the trace source, then fills both 256-entry tables so
	 * each byte is dispatched by an array lookup.
	 */
	public TraceDecoderETM4XData(TraceReader traceReader, IETMv4TraceSource traceSource) {
		super();
		mIn = traceReader;
		mTraceSource = traceSource;

		mP1LeftKeyMax = mTraceSource.getNumP0Keys();
		int numP1Keys = mTraceSource.getNumP1Keys();
		int numSpecialP1Keys = mTraceSource.getNumSpecialP1Keys();
		mP1RightKeyMax = numP1Keys - numSpecialP1Keys;

		mDataAddressSize = mTraceSource.getDataAddressSize() * 8; // bits not bytes
		boolean dataAddressTraceEnabled = mTraceSource.dataAddressTraceEnabled();
		// With data address trace disabled, records are marked as having only 8 valid address
		// bits.
		if (!dataAddressTraceEnabled)
			mDataAddressValidSize = 8;
		else
			mDataAddressValidSize = mDataAddressSize;
		mDataValueSize = mTraceSource.getDataValueSize() * 8; // bits not bytes

		mPacketLookupTable = new PacketProcessor[256];
		for (int headerByte = 0x00; headerByte < 0x100; headerByte++) {
			mPacketLookupTable[headerByte] = PacketType.find(headerByte);
		}

		mExtensionSubpacketLookupTable = new PacketProcessor[256];
		for (int headerByte = 0x00; headerByte < 0x100; headerByte++) {
			mExtensionSubpacketLookupTable[headerByte] = ExtensionSubPacket.find(headerByte);
		}
	}

	/**
	 * Assembles bytes least significant first; e.g. 0x34 then 0x12 gives 0x1234, and a count of 0
	 * returns 0.
	 */
	protected long readDataBytesIntoLong(int dataBytes) throws TraceDecodeStopException {
		long out = 0L;
		for (int i = 0; i < dataBytes; i++) {
			final int data = mIn.read();
			out = out | ((long) data << (i * 8));
		}
		return out;
	}

	protected void emitP2Packet(long data, int key, long position) throws TraceDecodeStopException {
		addTraceRecord(new TraceRecordDataTrace.DataValue(data, key, mDataValueSize, position));
	}

	/**
	 * Used when the right key read from the stream may be special and so differs from the running
	 * right key.
	 */
	protected void emitP1RecordNoAddress(int rhkey) throws TraceDecodeStopException {
		addTraceRecord(new TraceRecordDataTrace.DataAddress(mP1LeftKey, rhkey, mP1Index, mIn.getApproximateBufferPosition()));
	}

	protected void emitP1RecordNoAddress() throws TraceDecodeStopException {
		addTraceRecord(new TraceRecordDataTrace.DataAddress(mP1LeftKey, mP1RightKey, mP1Index, mIn.getApproximateBufferPosition()));
	}

	protected void emitP1Record(long address) throws TraceDecodeStopException {
		emitP1Record(address, mP1RightKey);
	}

	protected void emitP1Record(long address, int p1RightHandKey) throws TraceDecodeStopException {
		addTraceRecord(new TraceRecordDataTrace.DataAddress(address, mDataAddressSize, mDataAddressValidSize, mEndianness, mP1LeftKey,
				p1RightHandKey, mP1Index, mIn.getApproximateBufferPosition()));
	}

	/**
	 * Keeps the raw value, then Gray-decodes if the source uses that encoding and maps it at the
	 * configured bit size before emitting.
	 */
	protected void setTimestamp(long newTimestamp) throws TraceDecodeStopException {
		mLastDataTimestamp = newTimestamp;

		long timestamp = newTimestamp;
		if (mTraceSource.getTimestampEncoding() == IARMCoreTraceSource.TimestampEncoding.GRAY) {
			timestamp = GrayCode.decodeGray(newTimestamp);
		}

		ITimestampMapper mapper = mTraceSource.getTimestampMapper();
		int bitSize = mTraceSource.getTimestampSize().getBitSize();
		timestamp = mapper.mapTimestamp(timestamp, bitSize);

		addTraceRecord(new TraceRecordTimestamp(timestamp));
	}

	/**
	 * Resets all decoding state; the endianness stays null until this runs.
	 */
	protected void clearState() {
		mLastDataTimestamp = 0;
		mDataAddressRegs[0] = 0;
		mDataAddressRegs[1] = 0;
		mDataAddressRegs[2] = 0;

		mEndianness = TraceRecordDataTrace.Endian.LITTLE;

		mP1LeftKey = 0;
		mP1RightKey = 0;
		mP1Index = 0;

		mP2LeftKey = 0;
	}

	/**
	 * The double modulo keeps the result in 0..max-1 for negative steps; e.g. with max 4, key 0
	 * and step -2 gives 2.
	 */
	protected void updateP1LeftKey(int n) {
		mP1LeftKey = ((mP1LeftKey + n) % mP1LeftKeyMax + mP1LeftKeyMax) % mP1LeftKeyMax;
	}

	/**
	 * Single modulo, correct only for non-negative steps; all callers pass 1.
	 */
	protected void updateP1RightKey(int n) {
		mP1RightKey = (mP1RightKey + n) % mP1RightKeyMax;
	}

	/**
	 * Wraps at the right-key limit with the same double-modulo handling of negative steps.
	 */
	protected void updateP2LeftKey(int n) {
		mP2LeftKey = ((mP2LeftKey + n) % mP1RightKeyMax + mP1RightKeyMax) % mP1RightKeyMax;
	}

	protected void updateAddressRegs(long value, int regSel) {
		switch (regSel) {
		case 0:
			// Register 0 pushes history only when the address leaves its 64-byte block; e.g.
			// 0x1000 to 0x1020 doesn't shift, 0x1000 to 0x1040 does.
			if ((value & ~0x3fL) != (mDataAddressRegs[0] & ~0x3fL)) {
				mDataAddressRegs[2] = mDataAddressRegs[1];
				mDataAddressRegs[1] = mDataAddressRegs[0];
			}
			break;
		case 1:
			// Selecting register 1 keeps register 2 and moves the old register 0 into register 1.
			mDataAddressRegs[1] = mDataAddressRegs[0];
			break;
		case 2:
			mDataAddressRegs[2] = mDataAddressRegs[1];
			mDataAddressRegs[1] = mDataAddressRegs[0];
			break;
		}
		mDataAddressRegs[0] = value;
	}

	protected boolean isSpecialKey(int key) {
		if (key >= mP1RightKeyMax) {
			return true;
		}
		return false;
	}

	protected void addTraceRecord(final TraceRecord traceRecord) throws TraceDecodeStopException {
		mOut.addTraceRecord(traceRecord);
	}

	/**
	 * Must run before any record is emitted, since addTraceRecord writes to the collector stored
	 * here.
	 */
	public void process(final ITraceCollector out) throws TraceDecodeStopException {
		mOut = out;

		process();

	}

	/**
	 * The loop never returns normally; decoding ends only when a TraceDecodeStopException
	 * propagates from the reader or the collector.
	 */
	private void process() throws TraceDecodeStopException {
		skipToAsync();

		for (;;) {
			int ch = mIn.read();
			PacketProcessor packetType = mPacketLookupTable[ch];
			try {
				packetType.process(this, ch);
			} catch (TraceCorruptedException exception) {
				exception.printStackTrace();
				skipToAsync();
			}
		}
	}

	/**
	 * Skips input until at least 11 zero bytes have been counted before a 0x80 byte. Any byte other than 0x00 or 0x80 resets the count.
	 */
	private void skipToAsync() throws TraceDecodeStopException {
		int consecutiveZeroBytes = 0;
		// just read until we hit the end of trace - requires we can catch this
		for (;;) {
			switch (mIn.read()) {
			case 0:
				consecutiveZeroBytes++;
				break;
			case 0x80:
				// Eleven zeros then 0x80 is the same sequence the Async subpacket checks: header,
				// first payload byte and nine more zeros.
				if (consecutiveZeroBytes >= 11) {
					return;
				}
				break;
			default:
				consecutiveZeroBytes = 0;
			}
		}
	}

	protected static final boolean bit(int bit, int value) {
		if ((value & (1 << bit)) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Extracts bits msb..lsb inclusive; e.g. field(5, 2, 0xB4) shifts to 0x2D and masks 4 bits to
	 * 13.
	 */
	protected static final int field(int msb, int lsb, int value) {
		return (value >> lsb) & ~(0xffffffff << (msb - lsb + 1));
	}

	/**
	 * Replaces bits offset..offset+size-1 of target with the low size bits of value; e.g.
	 * insertField(0xFF, 2, 4, 4) gives 0x2F.
	 */
	protected static final long insertField(long target, long value, int size, int offset) {
		long mask1 = 0xffffffffffffffffL << (size);
		long mask2 = ~mask1;
		value = value & mask2;
		value = value << offset;
		mask2 = mask2 << offset;
		mask2 = ~mask2;
		target = target & mask2;
		target = target | value;
		return target;
	}
}
