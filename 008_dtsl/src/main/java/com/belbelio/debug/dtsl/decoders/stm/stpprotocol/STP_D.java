package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP data packet (D4 to D64 and their M and TS variants), with an optional timestamp.
 */
public class STP_D extends STPTimestampablePacket {
	private final NibbleData data;
	private final boolean hasMarker;

	public STP_D(NibbleData data, boolean hasMarker) {
		this(data, hasMarker, null);
	}

	public STP_D(NibbleData data, boolean hasMarker, STPTimestamp timestamp) {
		super(timestamp);
		this.data = data;
		this.hasMarker = hasMarker;
	}

	public NibbleData getData() {
		return data;
	}

	/**
	 * @return true for the marked (M) variants
	 */
	public boolean getHasMarker() {
		return hasMarker;
	}
}
