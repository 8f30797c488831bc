/*
 * Models the program's entry point as an address-range scope. It reports its kind and answers the
 * entry-point type checks so callers can narrow it to IEntryPointSymbol.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IEntryPointSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * This class represents the start of the debugee - ie the start of the function <code>main</code> in C/C++
 *
 */
public class EntryPointSymbol extends AddressRangeScopeSymbol implements IEntryPointSymbol {

	EntryPointSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException {
		super(parent, name, addressRanges);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.ENTRY_POINT;
	}

	@Override
	public IEntryPointSymbol asEntryPointSymbol() {
		return this;
	}

	/**
	 * Returning true lets generic code detect the entry point without comparing kind codes;
	 * asEntryPointSymbol returns the same object.
	 */
	@Override
	public boolean isEntryPointSymbol() {
		return true;
	}
}
