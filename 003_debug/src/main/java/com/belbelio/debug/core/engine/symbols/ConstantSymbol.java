/*
 * Models a named constant from the debug data as a plain symbol under a scope, adding only its
 * kind code and the checks that let callers narrow it to IConstantSymbol.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IConstantSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents a symbol which is tagged as a DW_TAG_constant.
 */
public class ConstantSymbol extends Symbol implements IConstantSymbol {

	ConstantSymbol(IScopeSymbol parent, String name) throws DebugException {
		super(parent, name);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.CONSTANT;
	}

	@Override
	public IConstantSymbol asConstantSymbol() {
		return this;
	}

	/**
	 * Paired with asConstantSymbol, which returns this same object.
	 */
	@Override
	public boolean isConstantSymbol() {
		return true;
	}
}
