package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.INamespaceSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

public class NamespaceSymbol extends ScopeSymbol implements INamespaceSymbol
{

	/**
	 * Built once per class and shared by all namespaces, it selects children of the
	 * imported-module kind.
	 */
	static final ISymbolFilter IMPORTED_MODULE_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.IMPORTED_MODULE);

	NamespaceSymbol(IScopeSymbol parent, String name) throws DebugException
	{
		super(parent, name);
	}

	@Override
	public int getKind() throws SymbolException
	{
		return SymbolKinds.NAMESPACE;
	}

	@Override
	public INamespaceSymbol asNamespaceSymbol()
	{
		return this;
	}

	@Override
	public boolean isNamespaceSymbol()
	{
		return true;
	}

	@Override
	public List<ISymbol> listImportedModuleSymbols() throws DebugException
	{
		// Any DebugException from findChildSymbols propagates to the caller.
		return findChildSymbols(IMPORTED_MODULE_FILTER);
	}
}
