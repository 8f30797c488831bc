/*
 * Wrapper for restrict-qualified types, built on CDerivedType. By answering true to isRestrictType
 * it ends the walk that CType.isRestrictType makes down a chain of derived types. CTypeFactory
 * uses the constructor that takes a bitfield size.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

public class CRestrictType extends CDerivedType {
	CRestrictType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
		super(proxy, context, symbol);
	}

	public CRestrictType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol, 
			int bitfieldSize) throws DebugException {
		super(proxy, context, symbol, bitfieldSize);
	}

	@Override
	public boolean isRestrictType() {
		return true;
	}
}
