/*
 * Packs hand-written STP nibble strings into bytes, appends them to an STPNibbleQueue and checks
 * the packets STPDecoder returns, in order. The decoder reads from the queue it was built over, so
 * data appended later is visible to it. getPacket returns null while no complete packet is queued
 * and throws STPDecodeException with a cause code for bad input. Except in the split test, each
 * stream puts an ASYNC run before its first packet.
 */
package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class STPDecoderTest {

	/**
	 * Twenty-one F nibbles followed by a 0.
	 */
	private static final String ASYNC = "FFFFFFFFFFFFFFFFFFFFF0";

	/** Packs hex digits as STP nibbles, the first nibble of each pair in the low half. */
	private static byte[] stream(String nibbles) {
		// An odd count of digits rounds up, which leaves the high half of the last byte zero.
		final byte[] data = new byte[(nibbles.length() + 1) / 2];
		for (int i = 0; i < nibbles.length(); ++i) {
			// Example: "12" gives the byte 0x21, because digit 1 goes into the low nibble (shift
			// 0) and digit 2 into the high nibble (shift 4).
			data[i / 2] |= Character.digit(nibbles.charAt(i), 16) << (4 * (i & 1));
		}
		return data;
	}

	private static STPDecoder decoder(STPNibbleQueue queue, String nibbles) {
		// The data is queued before the decoder is built over the same queue, so the caller can
		// keep appending to that queue afterwards.
		queue.appendData(stream(nibbles));
		return new STPDecoder(queue);
	}

	@Test
	public void decodesPacketsAfterAsync() {
		final STPNibbleQueue queue = new STPNibbleQueue();
		// junk, ASYNC, VERSION 3 (STPv2 natural), M8 0x12, C16 0x0345, D32TS 0x12345678 with
		// timestamp 0xAB, D8M 0xA5, FLAG, USER of 3 nibbles, FREQ 0xFFFFFFFF
		final STPDecoder decoder = decoder(queue, "735" + ASYNC + "F003" + "112" + "F30345"
				+ "F612345678" + "2AB" + "F8A5" + "FE" + "F022ABC" + "F08FFFFFFFF" + "0");

		final STP_VERSION version = (STP_VERSION) decoder.getPacket();
		assertEquals(STP_VERSION.STPV2VERSION.STPv2NAT, version.getVersion());
		assertEquals(0x12, ((STP_M8) decoder.getPacket()).getMasterIDLSB());
		assertEquals(0x345, ((STP_C16) decoder.getPacket()).getChannelID());

		final STP_D d32 = (STP_D) decoder.getPacket();
		assertEquals(0x12345678, d32.getData().getWord32());
		assertFalse(d32.getHasMarker());
		// The "2AB" after the data yields a timestamp of two nibbles whose single byte is 0xAB.
		assertEquals(2, d32.getTimestamp().getNibbleCount());
		assertEquals((byte) 0xAB, d32.getTimestamp().getData()[0]);

		final STP_D d8m = (STP_D) decoder.getPacket();
		assertEquals((byte) 0xA5, d8m.getData().getWord8());
		assertTrue(d8m.getHasMarker());
		assertFalse(d8m.hasTimestamp());

		assertTrue(decoder.getPacket() instanceof STP_FLAG);
		final STP_USER user = (STP_USER) decoder.getPacket();
		assertEquals(3, user.getNibbleData().getNibbleCount());
		assertEquals(4294967295L, ((STP_FREQ) decoder.getPacket()).getFreq());
		assertTrue(decoder.getPacket() instanceof STP_NULL);
		// After the trailing NULL the queue is exhausted, and getPacket returns null rather than
		// throwing.
		assertNull(decoder.getPacket());
	}

	@Test
	public void packetSplitAcrossBuffersIsDecodedOnceComplete() {
		final STPNibbleQueue queue = new STPNibbleQueue();
		// the ASYNC itself and then a D16 are both split between two appends
		final STPDecoder decoder = decoder(queue, "FFFFFFFFFFFFFFFFFFFF");
		// The first append holds only F nibbles, so no packet can be decoded yet.
		assertNull(decoder.getPacket());
		// This append completes the ASYNC and starts a D16 that has only two of its four data
		// nibbles, so getPacket still returns null.
		queue.appendData(stream("FF" + "0" + "512"));
		assertNull(decoder.getPacket());
		queue.appendData(stream("34"));
		assertEquals(0x1234, ((STP_D) decoder.getPacket()).getData().getWord16());
		// Nothing is left queued once the D16 is decoded, so every appended nibble was consumed.
		assertEquals(0, queue.length());
	}

	@Test
	public void versionPacketSelectsTimestampFormat() {
		final STPNibbleQueue queue = new STPNibbleQueue();
		// VERSION 1 (STPv1): timestamps are one byte with no length nibble
		final STPDecoder decoder = decoder(queue, ASYNC + "F001" + "F01" + "C7");
		assertEquals(STP_VERSION.STPV2VERSION.STPv1, ((STP_VERSION) decoder.getPacket()).getVersion());
		final STP_NULL nullTs = (STP_NULL) decoder.getPacket();
		// The first test got the same two-nibble size from a length nibble; under STPv1 the size
		// is implied.
		assertEquals(2, nullTs.getTimestamp().getNibbleCount());
		assertEquals((byte) 0xC7, nullTs.getTimestamp().getData()[0]);
	}

	@Test
	public void badPacketsAreReported() {
		// Each stream is valid up to its faulty part: an opcode the decoder does not know, a
		// VERSION of 9, and a second ASYNC that ends after five F nibbles.
		assertCause(ASYNC + "F0C", STPDecodeException.Cause.UnknownPacketType);
		assertCause(ASYNC + "F009", STPDecodeException.Cause.UnsupportedProtocolVersion);
		assertCause(ASYNC + "FF" + "FFF0", STPDecodeException.Cause.BadAsyncPacket);
	}

	/**
	 * fail sits inside the try, but the AssertionError it throws is not an STPDecodeException, so
	 * a missing exception still fails the test.
	 */
	private static void assertCause(String nibbles, STPDecodeException.Cause cause) {
		try {
			decoder(new STPNibbleQueue(), nibbles).getPacket();
			fail("no exception for " + nibbles);
		} catch (STPDecodeException e) {
			assertEquals(cause, e.getCauseCode());
		}
	}
}
