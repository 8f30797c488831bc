/*
 * Models a const-qualified type as a qualified type that wraps another type; it reports the const
 * kind and answers true to isConst.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IConstTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Used for types that have a const type qualifier.
 *
 */
public class ConstTypeSymbol extends QualifiedTypeSymbol implements IConstTypeSymbol {

	/**
	 * The wrapped type is passed unchanged to the QualifiedTypeSymbol constructor.
	 */
	ConstTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol type) throws DebugException {
		super(parent, name, type);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.CONST_TYPE;
	}

	/**
	 * True here whatever the wrapped type is, because this node itself carries the const
	 * qualifier.
	 */
	@Override
	public boolean isConst() throws DebugException {
		return true;
	}

	@Override
	public IConstTypeSymbol asConstTypeSymbol() {
		return this;
	}
}
