package com.belbelio.debug.unmlib;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;

public class Unmlib {

	/**
	 * The native unmangler library is not at hand, so names are demangled by the C++ ABI's
	 * demangler in libstdc++, reached through JNA; the ARM C++ ABI mangles names by that ABI.
	 */
	private interface CxxAbi extends Library {
		Pointer __cxa_demangle(String mangledName, Pointer outputBuffer, Pointer length, IntByReference status);
	}

	private static final CxxAbi CXX_ABI = Native.load("stdc++", CxxAbi.class);

	/**
	 * Calls fail with UnsatisfiedLinkError where libstdc++ is missing. The demangled name is
	 * written NUL-terminated into uname if it fits in len bytes; the result is its size with the
	 * NUL, or 0 if the name has no demangled form.
	 */
	public static int armabi_demangle_name(String name, byte[] uname,
			long len, long flags) {
		Pointer demangled = CXX_ABI.__cxa_demangle(name, null, null, new IntByReference());
		if (demangled == null) {
			return 0;
		}
		byte[] bytes = demangled.getString(0).getBytes(StandardCharsets.UTF_8);
		Native.free(Pointer.nativeValue(demangled));
		if (bytes.length < len) {
			System.arraycopy(bytes, 0, uname, 0, bytes.length);
			uname[bytes.length] = 0;
		}
		return bytes.length + 1;
	}
}
