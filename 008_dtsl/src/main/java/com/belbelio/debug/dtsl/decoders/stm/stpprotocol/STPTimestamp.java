package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * The raw timestamp field of an STP packet: its nibble count and the nibbles packed least
 * significant first, two per byte.
 */
public class STPTimestamp extends NibbleData {
	public STPTimestamp(int nibbleCount, byte[] data) {
		super(nibbleCount, data);
	}
}
