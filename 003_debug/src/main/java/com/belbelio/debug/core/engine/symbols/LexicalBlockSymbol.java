package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ILexicalBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

public class LexicalBlockSymbol extends AddressRangeScopeSymbol implements ILexicalBlockSymbol
{

	/**
	 * Shared by all blocks and built at class load, it is used only by listImportedModuleSymbols.
	 */
	static final ISymbolFilter IMPORTED_MODULE_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.IMPORTED_MODULE);

	LexicalBlockSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException
	{
		super(parent, name, addressRanges);
	}

	@Override
	public int getKind() throws SymbolException
	{
		return SymbolKinds.LEXICAL_BLOCK;
	}

	@Override
	public ILexicalBlockSymbol asLexicalBlockSymbol()
	{
		return this;
	}

	@Override
	public boolean isLexicalBlockSymbol()
	{
		return true;
	}

	@Override
	public List<ISymbol> listImportedModuleSymbols() throws DebugException
	{
		// Returns the children that findChildSymbols accepts under that filter. Exceptions from
		// the search propagate.
		return findChildSymbols(IMPORTED_MODULE_FILTER);
	}
}
