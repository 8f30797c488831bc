/*
 * Models a data object held in memory as an object symbol spanning address ranges. It adds its
 * kind code and the checks that let callers narrow it to IDataObjectSymbol.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IDataObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Represents a data object occupying memory locations.
 */
public class DataObjectSymbol extends ObjectSymbol implements IDataObjectSymbol {

	DataObjectSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException {
		super(parent, name, addressRanges);
	}

	/**
	 * CodeObjectSymbolResolver includes this kind in both of its filters, so data objects can be
	 * resolved even at address zero.
	 */
	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.DATA_OBJECT;
	}

	@Override
	public IDataObjectSymbol asDataObjectSymbol() {
		return this;
	}

	@Override
	public boolean isDataObjectSymbol() {
		return true;
	}

}
