/*
 * Demangles C++ symbol names through one lazily created shared instance whose constructor loads
 * libstdc++; unmangle guesses a buffer size, calls the native demangler, and retries once at the
 * size it reports.
 */
package com.belbelio.debug.mangle;

import com.belbelio.debug.core.interfaces.symbols.INameMangler;
import com.belbelio.debug.unmlib.Unmlib;
import com.belbelio.util.libs.LibLoaderHelper;

import java.io.File;

public class ArmAbiNameMangler implements INameMangler {

	private static final String DEPENDENCY_NAME = "stdc++";

	private static final String MANGLED_PREFIX = "_Z";

	/**
	 * Volatile lets the double-checked locking in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile ArmAbiNameMangler instance;
	
	private ArmAbiNameMangler() {
		loadLibrary(DEPENDENCY_NAME);
	}
	
	static void loadLibrary(String libname) {
		try {
			File libpath = LibLoaderHelper.resolve(libname, Unmlib.class);
			System.load(libpath.getPath());
		} catch (Throwable th) {
			// Any load failure, not only link errors, surfaces as UnsatisfiedLinkError with the
			// original as cause.
			UnsatisfiedLinkError error = new UnsatisfiedLinkError("failed to load native library " //$NON-NLS-1$
					+ libname);
			error.initCause(th);
			throw error;
		}
	}

	public static ArmAbiNameMangler getInstance() {
		if (instance == null) {
			synchronized (ArmAbiNameMangler.class) {
				if (instance == null) {
					instance = new ArmAbiNameMangler();
				}
			}
		}
		return instance;
	}

	@Override
	public String unmangle(String name) {
		int l;
		byte[] bstr;

		if (name == null)
			throw new NullPointerException();
		l = name.length();
		// A 10-character name gets a 110-byte buffer; a reported need of 130 triggers a second
		// call with 130 bytes.
		int len = l + 100;
		bstr = new byte[len];
		int n = Unmlib.armabi_demangle_name(name, bstr, len, 0);
		if(n == 0) {
			// Zero means no demangled form, so the input comes back unchanged.
			return name;
		}
		// The native call reports the required size when the buffer is too small
		if(n > len) {
			len = n;
			bstr = new byte[len];
			n = Unmlib.armabi_demangle_name(name, bstr, len, 0);
		}
		// Drop the trailing NUL terminator
		return new String(bstr, 0, n - 1);
	}

	@Override
	public boolean isMangled(String name) {
		return name.startsWith(MANGLED_PREFIX);
	}
}
