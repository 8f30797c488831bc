package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IArrayTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents an array type symbol.
 * 
 */
public class ArrayTypeSymbol extends DerivedTypeSymbol implements IArrayTypeSymbol {

	/**
	 * Constructor.
	 * @param parent the parent for the symbol.
	 * @param name the name of the symbol.
	 * @param baseType the base type of the symbol.
	 * 
	 * @throws DebugException on failure
	 */
	ArrayTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType) throws DebugException {
		super(parent, name, baseType, null);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.ARRAY_TYPE;
	}
	
	@Override
	public boolean isArrayTypeSymbol() {
		return true;
	}
	
	/**
	 * Unlike the type-symbol default, an array type reports itself as a scope and returns itself
	 * from asScopeSymbol. Child loading and scope walks therefore treat it as a scope.
	 */
	@Override
	public boolean isScopeSymbol() {
		return true;
	}

	@Override
	public IScopeSymbol asScopeSymbol() {
		return this;
	}

	/**
	 * This returns this instead of the throwing default, matching isArrayTypeSymbol.
	 */
	@Override
	public IArrayTypeSymbol asArrayTypeSymbol() {
		return this;
	}

}
