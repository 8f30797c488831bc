package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP VERSION packet: the protocol version, which sets the timestamp format.
 */
public class STP_VERSION extends STPPacket {
	/**
	 * Timestamp formats; STPUNKNOWN until a VERSION packet has been seen.
	 */
	public enum STPV2VERSION {
		STPv1,
		STPv2NAT,
		STPv2NATDELTA,
		STPv2GRAY,
		STPUNKNOWN
	}

	private final STPV2VERSION version;

	public STP_VERSION(STPV2VERSION version) {
		this.version = version;
	}

	public STPV2VERSION getVersion() {
		return version;
	}
}
