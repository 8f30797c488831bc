/*
 * Source location filter that accepts a location only if the symbol table holds at least one
 * inlined-function symbol at its address. FunctionsSelector uses it when searching from an inlined
 * function's declared source position.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationFilter;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

class FunctionLocationFilter implements ISourceLocationFilter {

	FunctionsSelector owner;
	private final ISymbolContext symbolContext;

	FunctionLocationFilter(FunctionsSelector owner, ISymbolContext context) {
		this.owner = owner;
		this.symbolContext = context;
	}

	@Override
	public boolean returnLocation(ISourceLocation location)
			throws DebugException {
		// The address lookup is restricted to inlined-function symbols, so plain function code at
		// the same address does not count.
		List<IAddressRangeSymbol> symbols = symbolContext.getSymbolTable().findSymbolsByAddress(location.getAddress(),
				SymbolFilterFactory.getFilter(SymbolKinds.INLINED_FUNCTION));
		if (symbols.size() > 0) {
			return true;
		}
		return false;
	}
}
