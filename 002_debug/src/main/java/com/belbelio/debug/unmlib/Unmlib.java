package com.belbelio.debug.unmlib;

public class Unmlib {

	/**
	 * Calls fail with UnsatisfiedLinkError until the native library is loaded.
	 */
	public static native int armabi_demangle_name(String name, byte[] uname,
			long len, long flags);
}
