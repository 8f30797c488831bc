/*
 * Maps the six-bit fault status codes that PhysicalAddressRegister.getFaultStatus takes from PAR
 * bits 5:1 to constants that carry a formatted fault description. lookup turns a raw code back
 * into its constant through a map built on first use, and returns null for any code not listed.
 */
package com.belbelio.debug.core.targetabstraction.arm.v7a;

import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

import java.util.HashMap;
import java.util.Map;

public enum DFSR {

	/**
	 * Codes are written as six binary digits, so "011100" parses to 28. All fourteen values
	 * differ, so no constant overwrites another in the map.
	 */
	AF(Integer.parseInt("000001", 2), Messages.ALIGNMENT_FAILT),
	ICMF(Integer.parseInt("000100", 2), Messages.CACHE_MAINTENANCE),
	TPPE1(Integer.parseInt("011100", 2), Messages.L1PARITY),
	TPPE2(Integer.parseInt("011110", 2), Messages.L2PARITY),
	TFS(Integer.parseInt("000101", 2), Messages.TRANSLATION_FAULT_SECTION),
	TFP(Integer.parseInt("000111", 2), Messages.TRANSLATION_FAULT_PAGE),
	AFFS(Integer.parseInt("000011", 2), Messages.ACCESS_FLAG_SECTION),
	AFFP(Integer.parseInt("000110", 2), Messages.ACCESS_FLAG_PAGE),
	DFS(Integer.parseInt("001001", 2), Messages.DOMAIN_FLAG_SECTION),
	DFP(Integer.parseInt("001011", 2), Messages.DOMAIN_FLAG_PAGE),
	PFS(Integer.parseInt("001101", 2), Messages.PERMISSION_FAULT_SECTION),
	PFP(Integer.parseInt("001111", 2), Messages.PERMISSION_FAULT_PAGE),
	IE(Integer.parseInt("011000", 2), Messages.IMPRECISE_ERROR),
	DE(Integer.parseInt("000010", 2), Messages.DEBUG_EVENT);

	private final int encoding;
	private final IFormattedMessage description;

	private DFSR(int encoding, IMessage message) {
		this.encoding = encoding;
		// The message is formatted once with no arguments, so getMessage returns the same object
		// on every call.
		this.description = message.format();
	}

	public int getEncoding() {
		return encoding;
	}

	public IFormattedMessage getMessage() {
		return this.description;
	}

	private static Map<Integer, DFSR> lookupMap;

	public static DFSR lookup(int encoding) {
		if (lookupMap == null) {

			// This local map shadows the static field. It receives every constant before it is
			// stored, and later calls read the stored map.
			Map<Integer, DFSR> lookupMap = new HashMap<>();
			for (DFSR dfsr : values()) {
				lookupMap.put(dfsr.encoding, dfsr);
			}

			DFSR.lookupMap = lookupMap;
			return lookupMap.get(encoding);
		} else {
			return DFSR.lookupMap.get(encoding);
		}

	}
}
