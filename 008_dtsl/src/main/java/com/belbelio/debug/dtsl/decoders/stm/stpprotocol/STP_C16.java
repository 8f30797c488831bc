package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP C16 packet: sets the channel ID.
 */
public class STP_C16 extends STPPacket {
	private final int channelID;

	public STP_C16(int channelID) {
		this.channelID = channelID;
	}

	public int getChannelID() {
		return channelID;
	}
}
