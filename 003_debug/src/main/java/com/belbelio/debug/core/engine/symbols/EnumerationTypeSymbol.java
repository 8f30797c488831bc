/*
 * Models an enumeration type, optionally linked to another type, that also reports itself as a
 * scope symbol. Its unqualified type is always itself, while its underlying type is the
 * unqualified form of the linked type when one is set.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IEnumerationTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

public class EnumerationTypeSymbol extends TypeSymbol implements IEnumerationTypeSymbol {

	EnumerationTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol type) throws DebugException {
		super(parent, name);
		if(type != null) {
			setType(type);
		}
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.ENUMERATION_TYPE;
	}

	@Override
	public boolean isEnumerationTypeSymbol() {
		return true;
	}

	/**
	 * A type symbol that also answers as a scope, and asScopeSymbol returns this same object.
	 */
	@Override
	public boolean isScopeSymbol() {
		return true;
	}

	@Override
	public IScopeSymbol asScopeSymbol() {
		return this;
	}

	@Override
	public IEnumerationTypeSymbol asEnumerationTypeSymbol() {
		return this;
	}

	@Override
	public ITypeSymbol getUnqualifiedType() throws DebugException {
		return this;
	}

	@Override
	public ITypeSymbol getUnderlyingType() throws DebugException {
		// Without a linked type, the enumeration is its own underlying type.
		if(hasType()) {
			return getType().getUnqualifiedType();
		}
		return this;
	}
}
