/*
 * Resolves an address to the single code or data symbol nearest to it. It asks the connection's
 * symbol table for the nearest symbols that pass a kind filter and, in exact mode, rejects a
 * result that is not at the address. Ties are broken first by symbol quality and then by name.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolResolver;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class CodeObjectSymbolResolver implements ISymbolResolver {

	private final IConnection context;

	public CodeObjectSymbolResolver(IConnection context) {
		this.context = context;
	}

	/**
	 * Filter used for nonzero addresses; it also admits generic object symbols.
	 */
	private static final ISymbolFilter CODE_DATA_OBJECT_FILTER = SymbolFilterFactory.getFilter(
			SymbolKinds.CODE_OBJECT,
			SymbolKinds.PLT_OBJECT,
			SymbolKinds.DATA_OBJECT,
			SymbolKinds.OBJECT);

	/**
	 * Filter for address zero, which leaves out generic object symbols so only code, PLT and data
	 * objects can match there.
	 */
	private static final ISymbolFilter CODE_DATA_FILTER = SymbolFilterFactory.getFilter(
			SymbolKinds.CODE_OBJECT,
			SymbolKinds.PLT_OBJECT,
			SymbolKinds.DATA_OBJECT);

	@Override
	public IAddressRangeSymbol resolveSymbol(IAddress address, boolean exact) throws DebugException {
		ISymbolFilter filter;
		if (address.getAddress() != 0) { // If this is not address 0x0.
			filter = CODE_DATA_OBJECT_FILTER;
		} else {
			filter = CODE_DATA_FILTER;
		}

		// The table is fetched through the connection on every call rather than cached.
		ISymbolTable symbolTable = context.getSymbolController().getSymbolTable();
		List<IAddressRangeSymbol> symbols = symbolTable.findNearestSymbolsByAddress(address, filter);
		if (symbols.size() == 0) {
			return null;
		}

		if (exact) {
			// Exact mode checks only the first returned symbol against the address, and if that
			// symbol does not sit there the lookup returns null.
			if (!symbols.isEmpty() && !SymbolUtil.symbolIsAtAddress((ISymbol) symbols.get(0), address)) {
				return null;
			}
		}
		IAddressRangeSymbol symbol;

		if (symbols.size() > 1) {
			symbols = SymbolQuality.getBestSymbols(symbols);
			// Among the best remaining symbols, pick the one whose name sorts first,
			// hence the TreeMap
			SortedMap<String, IAddressRangeSymbol> symbolMap = new TreeMap<String, IAddressRangeSymbol>();
			for (IAddressRangeSymbol symb : symbols) {
				// Symbols that share a name overwrite one another, and the last one is kept. The
				// first key in String order wins, so between "_start" and "main" the result is
				// "_start".
				symbolMap.put(symb.getName(), symb);
			}
			symbol = symbolMap.get(symbolMap.firstKey());
		} else {
			symbol = symbols.get(0);
		}
		return symbol;
	}
}
