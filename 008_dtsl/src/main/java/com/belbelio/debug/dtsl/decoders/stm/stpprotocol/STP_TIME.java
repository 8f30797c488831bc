package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP TIME packet: the time of a clock domain, with an optional timestamp.
 */
public class STP_TIME extends STPTimestampablePacket {
	private final int clockDomain;
	private final STP_VERSION.STPV2VERSION timeVersion;
	private final STPTimestamp time;

	public STP_TIME(int clockDomain, STP_VERSION.STPV2VERSION timeVersion, STPTimestamp time) {
		super(null);
		this.clockDomain = clockDomain;
		this.timeVersion = timeVersion;
		this.time = time;
	}

	public int getClockDomain() {
		return clockDomain;
	}

	public STP_VERSION.STPV2VERSION getTimeVersion() {
		return timeVersion;
	}

	public STPTimestamp getTime() {
		return time;
	}
}
