/*
 * Models one named value of an enumeration as a plain scoped symbol, adding its kind code and the
 * checks that let callers narrow it to IEnumeratorSymbol.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IEnumeratorSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents the symbols of the individual elements of an enum symbol.
 */
public class EnumeratorSymbol extends Symbol implements IEnumeratorSymbol {

	EnumeratorSymbol(IScopeSymbol parent, String name) throws DebugException {
		super(parent, name);
	}

	/**
	 * DwarfVariableFilter accepts this kind in variable searches.
	 */
	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.ENUMERATOR;
	}

	@Override
	public IEnumeratorSymbol asEnumeratorSymbol() {
		return this;
	}

	@Override
	public boolean isEnumeratorSymbol() {
		return true;
	}
}
