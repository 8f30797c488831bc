/*
 * Models the root symbol of an application's debug information as an address-range scope. It
 * reports its kind and lists the compilation units among its children.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IDebugSymbolsSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Represents the root of all symbols describing the application.
 */
public class DebugSymbolsSymbol extends AddressRangeScopeSymbol implements IDebugSymbolsSymbol {
	/**
	 * Shared by all instances; it admits only compilation-unit symbols.
	 */
	static final ISymbolFilter COMPILATION_UNIT_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.COMPILATION_UNIT);

	DebugSymbolsSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException {
		super(parent, name, addressRanges);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.DEBUG_SYMBOLS;
	}

	@Override
	public IDebugSymbolsSymbol asDebugSymbolsSymbol() {
		return this;
	}

	@Override
	public List<ISymbol> listCompilationUnitSymbols() throws DebugException {
		// Filters the inherited child search by kind, so the list holds only symbols that the
		// compilation-unit filter accepts; findChildSymbols decides how far the search reaches.
		return findChildSymbols(COMPILATION_UNIT_FILTER);
	}
}
