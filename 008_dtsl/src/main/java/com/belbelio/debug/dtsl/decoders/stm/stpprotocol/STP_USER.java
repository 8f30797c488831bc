package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP USER packet: user data, with an optional timestamp.
 */
public class STP_USER extends STPTimestampablePacket {
	private final NibbleData nibbleData;

	public STP_USER(NibbleData nibbleData) {
		this(nibbleData, null);
	}

	public STP_USER(NibbleData nibbleData, STPTimestamp timestamp) {
		super(timestamp);
		this.nibbleData = nibbleData;
	}

	public NibbleData getNibbleData() {
		return nibbleData;
	}
}
