package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP NULL packet: no data, with an optional timestamp.
 */
public class STP_NULL extends STPTimestampablePacket {
	public STP_NULL() {
		super(null);
	}

	public STP_NULL(STPTimestamp timestamp) {
		super(timestamp);
	}
}
