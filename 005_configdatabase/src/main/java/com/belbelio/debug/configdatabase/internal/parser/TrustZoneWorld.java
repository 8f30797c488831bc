package com.belbelio.debug.configdatabase.internal.parser;

/** Type safe enumeration defining the TrustZone worlds an address can be in. */
public enum TrustZoneWorld
{
	Secure,
	NonSecure;

	public static TrustZoneWorld lookup(String c)
	{
		// "Non-Secure" maps to NonSecure. Any other string must equal a constant name, or valueOf
		// throws. A null c throws too.
		if (c.compareTo("Non-Secure") == 0) //$NON-NLS-1$
		{
			return NonSecure;
		}
		else
		{
			return valueOf(c);
		}
	}
}
