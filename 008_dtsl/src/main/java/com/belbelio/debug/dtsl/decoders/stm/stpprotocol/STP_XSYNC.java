package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP XSYNC packet: cross synchronisation, with an optional timestamp.
 */
public class STP_XSYNC extends STPTimestampablePacket {
	private final byte syncID;

	public STP_XSYNC(byte syncID) {
		this(syncID, null);
	}

	public STP_XSYNC(byte syncID, STPTimestamp timestamp) {
		super(timestamp);
		this.syncID = syncID;
	}

	public byte getSyncID() {
		return syncID;
	}
}
