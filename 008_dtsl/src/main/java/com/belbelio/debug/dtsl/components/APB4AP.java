/*
 * Models an APB4 access port on top of MEMAP, exposing the inherited protection value as PROT
 * limited to seven bits.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 *	APB4AP
 *
 *	APB4 Access port
 *
 *	m_Prot => value for APB4 PROT
 *
 */
public class APB4AP extends MEMAP {
	public final static int PROT_MASK = 0x7F;

	public APB4AP(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		super(configuration, deviceNo, name);
	}

	public int getProt() {
		return m_Prot;
	}

	public void setProt(int prot) {
		// Only the low seven bits are kept, so setProt(0xB0) stores 0x30.
		m_Prot = prot & PROT_MASK;
	}
}
