/*
 * Concrete ELF symbol for code objects, reporting the code-object kind; the name, the single
 * stored address range and the packed type, visibility and extern flags are all handled by
 * AbstractElfSymbol.
 */
package com.belbelio.debug.core.imagereader.nelf.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ICodeObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

import java.util.List;

public class ElfCodeSymbol extends AbstractElfSymbol implements ICodeObjectSymbol
{
	/**
	 * Package-private, so code outside this package reaches it only through
	 * ElfSymbolFactory.createCodeObjectSymbol.
	 */
	ElfCodeSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException
	{
		super(parent, name, addressRanges);
	}

	@Override
	public int getKind() throws SymbolException
	{
		// A fixed constant that ignores the symbol's ELF type flags, so a code symbol whose type
		// is set to RW still reports CODE_OBJECT.
		return SymbolKinds.CODE_OBJECT;
	}
}
