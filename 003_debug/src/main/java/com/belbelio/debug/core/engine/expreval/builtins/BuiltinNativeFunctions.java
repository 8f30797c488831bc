/*
 * Keeps a lazily built static map from each function name to its overloads, and picks the overload
 * whose parameter types accept a call's argument types. getFunction and getBuiltinNames fill the
 * map on first use with symbols from the given context. isNameOfBuiltinFunction reads the map
 * directly, so it needs one of them to have run first.
 */
package com.belbelio.debug.core.engine.expreval.builtins;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.INativeFunction;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuiltinNativeFunctions {
	private BuiltinNativeFunctions() {
	};

	/**
	 * Null until init runs; once built, the functions created with the first context are reused
	 * for later calls with any context.
	 */
	private static Map<String, List<INativeFunction>> fns = null;

	public static INativeFunction getFunction(ISymbolContext context, String name,
			List<ITypeSymbol> paramTypes) throws DebugException {
		init(context);
		if (fns.get(name) == null) {
			return null;
		}
		// Overloads are tried in registration order, and the first whose checkArgumentTypes
		// accepts the types wins.
		for (INativeFunction f : fns.get(name)) {
			if (f.checkArgumentTypes(paramTypes, context)) {
				return f;
			}
		}
		return null;
	}

	public static boolean isNameOfBuiltinFunction(String name) {
		if (fns.get(name) != null) {
			return true;
		} else {
			return false;
		}

	}

	public static Set<String> getBuiltinNames(ISymbolContext context) throws DebugException {
		init(context);
		return BuiltinNativeFunctions.fns == null ? Collections.<String> emptySet()
				: Collections.unmodifiableSet(BuiltinNativeFunctions.fns.keySet());
	}

	private static void init(ISymbolContext context) throws DebugException {
		if (fns == null) {
			fns = new HashMap<>();
			// not thread safe
			addFunction(new StrcmpFunction(context));
			addFunction(new StrncmpFunction(context));
			addFunction(new StrcpyFunction(context));
			addFunction(new StrncpyFunction(context));
			addFunction(new MemcpyFunction(context));
		}
	}

	private static void addFunction(INativeFunction f) {
		if (!fns.containsKey(f.getName())) {
			fns.put(f.getName(), new ArrayList<INativeFunction>());
		}
		fns.get(f.getName()).add(f);
	}

}
