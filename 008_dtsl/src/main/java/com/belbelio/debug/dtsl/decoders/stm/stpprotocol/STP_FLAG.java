package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP FLAG packet: a flag on the current channel, with an optional timestamp.
 */
public class STP_FLAG extends STPTimestampablePacket {
	public STP_FLAG() {
		super(null);
	}

	public STP_FLAG(STPTimestamp timestamp) {
		super(timestamp);
	}
}
