package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP M16 packet: sets the master ID.
 */
public class STP_M16 extends STPPacket {
	private final int masterID;

	public STP_M16(int masterID) {
		this.masterID = masterID;
	}

	public int getMasterID() {
		return masterID;
	}
}
