/*
 * Tests STMObjectGenerator on hand-written STP nibble strings. generate packs the hex string into
 * bytes, feeds them to an STPNibbleQueue and collects every object the generator writes for master
 * 0. The cases check the STPv1 timestamp step and that delta timestamps keep counting across
 * packets whose source is filtered out.
 */
package com.belbelio.debug.dtsl.decoders.stm;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.dtsl.decoders.stm.stmobjects.ISTMObjectReceiver;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.ISTMSourceMatcher;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMObject;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMSource;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPNibbleQueue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class STMObjectGeneratorTest {

	/**
	 * Placed before every test stream.
	 */
	private static final String ASYNC = "FFFFFFFFFFFFFFFFFFFFF0";

	/** Decodes the STP nibbles, keeping only master 0, and returns the objects written. */
	private static List<STMObject> generate(String nibbles) throws Exception {
		// Two nibbles per byte, rounded up; an odd count leaves the high half of the last byte
		// zero.
		final byte[] data = new byte[(nibbles.length() + 1) / 2];
		for (int i = 0; i < nibbles.length(); ++i) {
			// An even index fills the low half and an odd index the high half, so "F0" packs to
			// the byte 0x0F.
			data[i / 2] |= Character.digit(nibbles.charAt(i), 16) << (4 * (i & 1));
		}
		final STPNibbleQueue queue = new STPNibbleQueue();
		queue.appendData(data);
		final List<STMObject> objects = new ArrayList<STMObject>();
		// All three overloads accept only master 0, whatever the channel.
		new STMObjectGenerator(queue, new ISTMSourceMatcher() {
			public boolean matches(int masterID, int channelID) { return masterID == 0; }
			public boolean matches(STMSource source) { return source.masterID == 0; }
			public boolean matches(int masterID) { return masterID == 0; }
		}).generate(new ISTMObjectReceiver() {
			public boolean write(STMObject o) { return objects.add(o); }
		});
		return objects;
	}

	@Test
	public void stpv1TimestampCarriesTheAddedOne() throws Exception {
		// VERSION 1 (STPv1), NULL with timestamp byte 0xFF: the step is 0xFF + 1
		final List<STMObject> objects = generate(ASYNC + "F001" + "F01FF");
		assertEquals(0x100, objects.get(0).getTimestamp().getTime());
	}

	@Test
	public void filteredSourceStillAdvancesDeltaTimestamp() throws Exception {
		// VERSION 2 (NAT delta), M8 1, FLAG with delta 0x10, M8 0, FLAG with delta 0x1
		final List<STMObject> objects = generate(ASYNC + "F002" + "101" + "E210" + "100" + "E11");
		// Only the master-0 FLAG is written, yet its time 0x11 is the filtered FLAG's delta 0x10
		// plus its own 0x1.
		assertEquals(1, objects.size());
		assertEquals(0x11, objects.get(0).getTimestamp().getTime());
	}
}
