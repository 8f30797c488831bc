/*
 * Models an AXI3/4 access port that holds domain, mode, ACE, protection and cache settings and
 * packs them into a 16-bit transaction rule. encodeRule places each field at its shift and sets
 * bit 15. makeRule fills a prot of -1 from getDefaultProt, then clears that bit again.
 * getDefaultProt shifts the inherited default right by PROT_SHIFT to drop the cache bits; if that
 * lookup fails, it logs a warning and uses DEFAULT_DOMAIN instead.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 *	AXIAP
 *
 *	AXI3/4-AP
 *
 *	m_Domain => Domain
 *	m_Mode => Mode
 *	m_ACE => ACE-enable
 *	m_Prot => ARPROT/AWPROT
 *	m_Cache => ARCACHE/AWCACHE
 *
 */
public class AXIAP extends MEMAP {
	/**
	 * DEFAULT_DOMAIN, 3, also serves as the fallback protection in getDefaultProt and as
	 * DomainParameter's maximum.
	 */
	public final static int DEFAULT_DOMAIN       = 3;
	public final static int DEFAULT_MODE         = 0;
	public final static int DEFAULT_ACE          = 0;
	public final static int DEFAULT_CACHE        = 0;

	private int m_Domain = DEFAULT_DOMAIN;
	private int m_Mode   = DEFAULT_MODE;
	private int m_ACE    = DEFAULT_ACE;
	private int m_Cache  = DEFAULT_CACHE;

	private static final Log s_Log = LogFactory.getLog(AXIAP.class);

	/**
	 * Rule layout: cache in bits 0-3, prot in bits 4-6, ACE in bit 7, domain in bits 8-9, mode in
	 * bits 10-13, and bit 15 as the encoded flag.
	 */
	public static final int MODE_SHIFT		= 10;
	public static final int DOMAIN_SHIFT	= 8;
	public static final int ACE_SHIFT		= 7;
	public static final int PROT_SHIFT		= 4;
	public static final int CACHE_SHIFT		= 0;

	public AXIAP(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		super(configuration, deviceNo, name);
	}

	@Override
	public int makeRule() {
		int prot = m_Prot;
		// A prot of -1 counts as unset, so the port's default is used.
		if(prot == -1) {
			prot = getDefaultProt();
		}
		// stripEncodedFlag clears the 0x8000 that encodeRule always sets.
		return AXIMemoryParameters.stripEncodedFlag(encodeRule(
				m_Domain, m_Mode, m_ACE, prot, m_Cache
				));
	}

	@Override
	public int getDefaultProt() {
		try {
			// Drop the cache bits below the prot field
			return super.getDefaultProt() >> PROT_SHIFT;
		} catch (DTSLException e) {
			// The warning shows DEFAULT_DOMAIN as one hex digit, 0x3, which is also the value
			// returned.
			s_Log.warn(Messages.AXI_FAILED_TO_GET_DEFAULT_PROT.format(getName(), String.format("0x%01X", DEFAULT_DOMAIN)));
			return DEFAULT_DOMAIN;
		}
	}

	public int getDomain() {
		return m_Domain;
	}

	public void setDomain(int domain) {
		m_Domain = domain;
	}

	public int getMode() {
		return m_Mode;
	}

	public void setMode(int mode) {
		m_Mode = mode;
	}

	public int getACE() {
		return m_ACE;
	}

	public void setACE(int ace) {
		m_ACE = ace;
	}

	public int getProt() {
		return m_Prot;
	}

	public void setProt(int prot) {
		// Stored unmasked; encodeRule keeps only its low three bits.
		m_Prot = prot;
	}

	public int getCache() {
		return m_Cache;
	}

	public void setCache(int cache) {
		m_Cache = cache;
	}

	public static int encodeRule(int domain, int mode, int ace, int prot, int cache) {
		int rule;

		// Each field is masked before shifting, so high bits are lost rather than spilling into
		// neighbouring fields. Example: domain 3, mode 0, ACE 0, prot 2, cache 0 gives 0x8000 |
		// 0x300 | 0x20 = 0x8320.
		rule = 0x8000 | ((mode & 0xf) << MODE_SHIFT) | ((domain & 3) << DOMAIN_SHIFT) | ((ace & 1) << ACE_SHIFT) | ((prot & 7) << PROT_SHIFT) | ((cache & 0xf) << CACHE_SHIFT);
		
		return rule;
	}
}
