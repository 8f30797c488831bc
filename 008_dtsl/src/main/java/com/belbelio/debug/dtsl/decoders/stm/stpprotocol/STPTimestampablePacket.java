package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * An STP packet that may carry a timestamp (the TS variants of the packet types).
 */
public abstract class STPTimestampablePacket extends STPPacket {
	private STPTimestamp timestamp;

	protected STPTimestampablePacket(STPTimestamp timestamp) {
		this.timestamp = timestamp;
	}

	public boolean hasTimestamp() {
		return timestamp != null;
	}

	public STPTimestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(STPTimestamp timestamp) {
		this.timestamp = timestamp;
	}
}
