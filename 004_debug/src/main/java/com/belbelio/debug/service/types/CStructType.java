/*
 * Structured-type wrapper for STRUCTURE_TYPE symbols that reports the STRUCT kind and answers true
 * to isStructType.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

public class CStructType extends CTypeStructure {
	public CStructType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
		super(proxy, context, symbol);
	}

	@Override
	public StructuredTypeKind getStructuredTypeKind() {
		return StructuredTypeKind.STRUCT;
	}

	@Override
	public boolean isStructType() {
		return true;
	}
}
