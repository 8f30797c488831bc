package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

import java.util.ArrayDeque;

/**
 * Queue of STP nibbles read from trace bytes, the low nibble of each byte first. Nibbles taken
 * by a decoder that cannot complete a packet are pushed back with prependData.
 */
public class STPNibbleQueue {
	private final ArrayDeque<Byte> nibbles = new ArrayDeque<Byte>();
	// Buffer location of the nibble at the head of the queue, counted in nibbles
	private long headNibbleLocation;

	private static byte nibble(byte[] data, int idx) {
		return (byte) ((data[idx / 2] >> (4 * (idx & 1))) & 0xf);
	}

	public void appendData(byte[] data) {
		appendData(data, 2 * data.length);
	}

	public void appendData(byte[] data, int nibbleCount) {
		for (int idx = 0; idx < nibbleCount; ++idx)
			nibbles.addLast(nibble(data, idx));
	}

	public void prependData(byte[] data, int nibbleCount) {
		for (int idx = nibbleCount - 1; idx >= 0; --idx)
			nibbles.addFirst(nibble(data, idx));
		headNibbleLocation -= nibbleCount;
	}

	/**
	 * @return the next nibble
	 * @throws IndexOutOfBoundsException when the queue is empty
	 */
	public byte getNibble() {
		if (nibbles.isEmpty())
			throw new IndexOutOfBoundsException();
		++headNibbleLocation;
		return nibbles.removeFirst();
	}

	/**
	 * @return number of nibbles in the queue
	 */
	public int length() {
		return nibbles.size();
	}

	public void flush() {
		nibbles.clear();
	}

	/**
	 * @return buffer location (in bytes) of the next nibble
	 */
	public long getBufferLocation() {
		return headNibbleLocation / 2;
	}

	/**
	 * @param location buffer location of the data that is appended next
	 */
	public void setBufferLocation(long location) {
		headNibbleLocation = 2 * location - nibbles.size();
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(2 * nibbles.size());
		for (Byte n : nibbles) {
			if (str.length() > 0) str.append(' ');
			str.append(Integer.toHexString(n).toUpperCase());
		}
		return str.toString();
	}
}
