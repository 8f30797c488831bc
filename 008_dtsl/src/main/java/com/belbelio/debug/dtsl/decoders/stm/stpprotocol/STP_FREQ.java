package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP FREQ packet: timestamp frequency in Hz, with an optional timestamp.
 */
public class STP_FREQ extends STPTimestampablePacket {
	private final long freq;

	public STP_FREQ(long freq) {
		this(freq, null);
	}

	public STP_FREQ(long freq, STPTimestamp timestamp) {
		super(timestamp);
		this.freq = freq;
	}

	public long getFreq() {
		return freq;
	}
}
