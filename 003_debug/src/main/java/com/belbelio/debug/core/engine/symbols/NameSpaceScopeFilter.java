/*
 * A stateless filter, shared through a single instance, that selects symbols able to act as name
 * scopes: namespaces and class, structure and union types.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

public class NameSpaceScopeFilter implements ISymbolFilter
{

	private NameSpaceScopeFilter()
	{
	}

	public static final NameSpaceScopeFilter INSTANCE = new NameSpaceScopeFilter();

	@Override
	public boolean returnSymbol(ISymbol symbol) throws DebugException
	{
		// getKind may throw, and the DebugException propagates to whoever applies the filter.
		switch (symbol.getKind())
		{
			case SymbolKinds.NAMESPACE:
			case SymbolKinds.CLASS_TYPE:
			case SymbolKinds.STRUCTURE_TYPE:
			case SymbolKinds.UNION_TYPE:
				return true;
			default:
				return false;
		}
	}

	@Override
	public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
	{
		// Passes a null filter instead of this one, so which children are searched does not depend
		// on returnSymbol.
		return symbol.findChildSymbols(null);
	}
}
