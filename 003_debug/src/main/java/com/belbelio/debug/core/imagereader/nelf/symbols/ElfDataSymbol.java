/*
 * Concrete ELF symbol for data objects; it only fixes the kind returned by getKind, while name,
 * range and packed flag storage come from AbstractElfSymbol.
 */
package com.belbelio.debug.core.imagereader.nelf.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IDataObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

import java.util.List;

public class ElfDataSymbol extends AbstractElfSymbol implements IDataObjectSymbol
{
	/**
	 * Package-private; ElfSymbolFactory.createDataObjectSymbol builds instances, which start with
	 * no type, visibility or extern flag set.
	 */
	ElfDataSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException
	{
		super(parent, name, addressRanges);
	}

	@Override
	public int getKind() throws SymbolException
	{
		return SymbolKinds.DATA_OBJECT;
	}
}
