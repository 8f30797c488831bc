package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

public class PointerTypeSymbol extends DerivedTypeSymbol implements IPointerTypeSymbol {

	PointerTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType,
			IExpressionDescription sizeInBits) throws DebugException {
		super(parent, name, baseType, sizeInBits);
		// Runs after the superclass constructor has received the base type and size. Every pointer
		// gets the ADDRESS encoding whatever its base type, so a pointer to int and a pointer to
		// char report the same encoding.
		setEncoding(Encoding.ADDRESS);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.POINTER_TYPE;
	}

	@Override
	public boolean isPointerTypeSymbol() {
		return true;
	}

	@Override
	public IPointerTypeSymbol asPointerTypeSymbol() {
		return this;
	}
}
