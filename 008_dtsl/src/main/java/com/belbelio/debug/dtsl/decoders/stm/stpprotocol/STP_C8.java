package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP C8 packet: sets the low byte of the channel ID.
 */
public class STP_C8 extends STPPacket {
	private final byte channelIDLSB;

	public STP_C8(byte channelIDLSB) {
		this.channelIDLSB = channelIDLSB;
	}

	public byte getChannelIDLSB() {
		return channelIDLSB;
	}
}
