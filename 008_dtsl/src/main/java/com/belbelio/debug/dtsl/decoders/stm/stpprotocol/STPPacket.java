package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * A packet decoded from an STP stream by STPDecoder.
 */
public abstract class STPPacket {
	private long bufferLocation;

	/**
	 * @return location in the input buffer of the first nibble read for this packet
	 */
	public long getBufferLocation() {
		return bufferLocation;
	}

	public void setBufferLocation(long bufferLocation) {
		this.bufferLocation = bufferLocation;
	}
}
