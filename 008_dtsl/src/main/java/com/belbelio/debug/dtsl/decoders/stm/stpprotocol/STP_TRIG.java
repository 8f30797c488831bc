package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP TRIG packet: trigger, with an optional timestamp.
 */
public class STP_TRIG extends STPTimestampablePacket {
	private final byte trigID;

	public STP_TRIG(byte trigID) {
		this(trigID, null);
	}

	public STP_TRIG(byte trigID, STPTimestamp timestamp) {
		super(timestamp);
		this.trigID = trigID;
	}

	public byte getTrigID() {
		return trigID;
	}
}
