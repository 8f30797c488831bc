/*
 * Models an AHB access port on top of MEMAP, exposing the inherited protection value as HPROT and
 * keeping it within seven bits.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 *	AHBAP
 *
 *	AHB-AP
 *
 *	m_Prot => Notional AHB HPROT value
 *
 */
public class AHBAP extends MEMAP {
	public final static int HPROT_MASK = 0x7F;
	public final static int HPROT_DEFAULT = 0x43;		// System user bufferable non-cacheable

	public AHBAP(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		super(configuration, deviceNo, name);
	}

	public int getHProt() {
		return m_Prot;
	}

	public void setHProt(int HProt) {
		// Masking with 0x7F keeps only the low seven bits, so setHProt(0xC3) stores 0x43.
		m_Prot = HProt & HPROT_MASK;
	}
}
