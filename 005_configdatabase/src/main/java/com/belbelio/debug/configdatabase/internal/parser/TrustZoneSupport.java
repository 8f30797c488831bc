package com.belbelio.debug.configdatabase.internal.parser;

/** Identifies whether a core has TrustZone. */
public enum TrustZoneSupport
{
	/**
	 * There is no lookup method, so values convert only by their exact constant name.
	 */
	Supported, Unsupported;
}
