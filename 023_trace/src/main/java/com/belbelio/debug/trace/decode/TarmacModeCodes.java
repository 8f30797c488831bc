/*
 * Lists processor mode names, each flagged as non-secure or secure, and builds a lookup map keyed
 * by the String hash code of each constant name. None of the modes report hypervisor.
 */
package com.belbelio.debug.trace.decode;

import java.util.HashMap;
import java.util.Map;

public enum TarmacModeCodes
{
	svc_ns(true),
	irq_ns(true),
	fiq_ns(true),
	usr_ns(true),
	mon_ns(true),
	sys_ns(true),
	abt_ns(true),
	und_ns(true),
	svc_s(false),
	irq_s(false),
	fiq_s(false),
	usr_s(false),
	mon_s(false),
	sys_s(false),
	abt_s(false),
	und_s(false);

	private final boolean mNonSecure;

	private TarmacModeCodes(boolean nonSecure)
	{
		mNonSecure = nonSecure;
	}

	public static Map<Integer, TarmacModeCodes> getMap()
	{
		Map<Integer, TarmacModeCodes> map = new HashMap<Integer, TarmacModeCodes>();
		for (TarmacModeCodes value : values())
		{
			// A lookup must use the hash of the exact mode text, for example "svc_ns".hashCode();
			// two names with equal hashes would leave only the later constant in the map.
			map.put(getCode(value.name()), value);
		}
		return map;
	}

	private static int getCode(String s)
	{
		return s.hashCode();
	}

	public boolean isNonSecure()
	{
		return mNonSecure;
	}

	public boolean isHypervisor()
	{
		return false;
	}
}
