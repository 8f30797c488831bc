package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP M8 packet: sets the low byte of the master ID.
 */
public class STP_M8 extends STPPacket {
	private final byte masterIDLSB;

	public STP_M8(byte masterIDLSB) {
		this.masterIDLSB = masterIDLSB;
	}

	public byte getMasterIDLSB() {
		return masterIDLSB;
	}
}
