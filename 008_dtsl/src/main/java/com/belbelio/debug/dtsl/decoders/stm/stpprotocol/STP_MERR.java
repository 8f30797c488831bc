/*
 * Carries the single error-info byte of a master error packet, fixed at construction and only read
 * back.
 */
package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP MERR packet: master error.
 */
public class STP_MERR extends STPPacket {
	private final byte errInfo;

	public STP_MERR(byte errInfo) {
		this.errInfo = errInfo;
	}

	public byte getErrInfo() {
		return errInfo;
	}
}
