/*
 * Concrete ELF symbol for generic objects that are neither code nor data; getKind is the only
 * behaviour it adds to AbstractElfSymbol.
 */
package com.belbelio.debug.core.imagereader.nelf.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

import java.util.List;

public class ElfObjectSymbol extends AbstractElfSymbol implements IObjectSymbol
{
	/**
	 * Package-private; instances come from ElfSymbolFactory.createObjectSymbol with the ranges
	 * passed straight to the superclass.
	 */
	ElfObjectSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException
	{
		super(parent, name, addressRanges);
	}

	@Override
	public int getKind() throws SymbolException
	{
		return SymbolKinds.OBJECT;
	}
}
