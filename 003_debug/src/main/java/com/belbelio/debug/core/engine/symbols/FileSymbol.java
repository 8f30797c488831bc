/*
 * Models a file as a scope covering address ranges, adding only the file kind code and a method
 * that narrows it to IFileSymbol.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IFileSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

public class FileSymbol extends AddressRangeScopeSymbol implements IFileSymbol {

	/**
	 * The ranges are passed unchanged to AddressRangeScopeSymbol.
	 */
	FileSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRange) throws DebugException {
		super(parent, name, addressRange);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.FILE;
	}

	@Override
	public IFileSymbol asFileSymbol() {
		return this;
	}
}
