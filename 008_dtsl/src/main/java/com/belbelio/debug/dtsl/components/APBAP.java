package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 *	APBAP
 *
 *	APBAP
 *
 */
public class APBAP extends MEMAP {
	/**
	 * Bit 15 is clear, so hasParametersEncoded treats this rule as carrying no parameters.
	 */
	public final static int DEFAULT_RULE = 0x80;	// Memory transfer rule chosen based on address, secure, non-cacheable

	public APBAP(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		super(configuration, deviceNo, name);
	}
}
