/*
 * Carries the single error-info byte of a global error packet, fixed at construction and only read
 * back.
 */
package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * STP GERR packet: global error.
 */
public class STP_GERR extends STPPacket {
	private final byte errInfo;

	public STP_GERR(byte errInfo) {
		this.errInfo = errInfo;
	}

	public byte getErrInfo() {
		return errInfo;
	}
}
