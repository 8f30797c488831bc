/*
 * Models a class type from the debug data as a structured type that adds only its kind code and
 * the class-type checks; anything beyond that is inherited from StructuredTypeSymbol.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IClassTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents the type of a class object - for example, this can be the DWARF tag DW_TAG_class_type.
 */
public class ClassTypeSymbol extends StructuredTypeSymbol implements IClassTypeSymbol {

	ClassTypeSymbol(IScopeSymbol parent, String name) throws DebugException {
		super(parent, name);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.CLASS_TYPE;
	}

	/**
	 * Returning true lets callers test for a class type before calling asClassTypeSymbol, which
	 * returns this same object.
	 */
	@Override
	public boolean isClassTypeSymbol() {
		return true;
	}

	@Override
	public IClassTypeSymbol asClassTypeSymbol() {
		return this;
	}
}
