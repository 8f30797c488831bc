/*
 * Accepts class and structure type symbols unless they are flagged artificial, and lets the search
 * descend into all children of each symbol. ClassesSelector hands it to a compilation unit's child
 * search to gather class-like types.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

class ClassSymbolFilter implements ISymbolFilter {

	
	
	ClassSymbolFilter(ClassesSelector classesSelector) {
	}

	@Override
	public boolean returnSymbol(ISymbol symbol)
			throws DebugException
	{
		if (symbol.getKind() != SymbolKinds.CLASS_TYPE
			&& symbol.getKind() != SymbolKinds.STRUCTURE_TYPE)
		{
			return false;
		}
		
		// Artificial types are dropped only when the property is present and true.
		if (symbol.getProperties().hasArtificial() && symbol.getProperties().getArtificial()) {
			return false;
		}
		
		return true;
	}

	@Override
	public List<ISymbol> childrenToSearch(ISymbol symbol)
			throws DebugException
	{
		return symbol.findChildSymbols(null);
	}
}
