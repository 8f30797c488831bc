/*
 * Models a compilation unit as a scope covering address ranges. It reports its own kind and lists
 * its imported-module child symbols through a shared kind filter.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

public class CompilationUnitSymbol extends AddressRangeScopeSymbol implements ICompilationUnitSymbol {
	/**
	 * Built once and shared by all instances, since the filter depends only on the IMPORTED_MODULE
	 * kind.
	 */
	static final ISymbolFilter IMPORTED_MODULE_FILTER = SymbolFilterFactory.getFilter(SymbolKinds.IMPORTED_MODULE);

	CompilationUnitSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException {
		super(parent, name, addressRanges);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.COMPILATION_UNIT;
	}

	@Override
	public ICompilationUnitSymbol asCompilationUnitSymbol() {
		return this;
	}

	@Override
	public List<ISymbol> listImportedModuleSymbols() throws DebugException {
		// Uses the inherited findChildSymbols with the imported-module filter, so each returned
		// symbol is one that filter accepts.
		return findChildSymbols(IMPORTED_MODULE_FILTER);
	}
}
