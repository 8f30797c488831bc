/*
 * Binds the generic SymbolFactory contract to the ELF symbol classes: each create method passes
 * its parent, name and address ranges directly to the matching package-private constructor and
 * returns the new object typed by its interface. The class declares no fields of its own, so its
 * methods depend only on their arguments.
 */
package com.belbelio.debug.core.imagereader.nelf.symbols;

import com.belbelio.debug.core.engine.symbols.SymbolFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ICodeObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDataObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISectionSymbol;

import java.util.List;

public class ElfSymbolFactory extends SymbolFactory
{
	/**
	 * Every symbol built here starts with its type, visibility and extern bits all unknown, so
	 * contains reports them as absent until the caller sets them through setProperty or the
	 * matching setter.
	 */
	@Override
	public ICodeObjectSymbol createCodeObjectSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges)
			throws DebugException
	{
		return new ElfCodeSymbol(parent, name, addressRanges);
	}

	@Override
	public IDataObjectSymbol createDataObjectSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges)
			throws DebugException
	{
		return new ElfDataSymbol(parent, name, addressRanges);
	}

	@Override
	public ISectionSymbol createSectionSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges)
			throws DebugException
	{
		return new ElfSectionSymbol(parent, name, addressRanges);
	}

	@Override
	public IObjectSymbol createObjectSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges)
			throws DebugException
	{
		return new ElfObjectSymbol(parent, name, addressRanges);
	}
}
