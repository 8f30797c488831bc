package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ICatchBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Represents a catch block symbol from the debug data. For example, in DWARF, a
 * catch block symbol is a tag of DW_TAG_catch_block
 */
public class CatchBlockSymbol extends LexicalBlockSymbol implements ICatchBlockSymbol {

	/**
	 * Adds nothing to a lexical block except its kind. The address ranges go straight to
	 * LexicalBlockSymbol.
	 */
	CatchBlockSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException {
		super(parent, name, addressRanges);
	}

	/**
	 * Kind 15 lets kind-based filters tell catch blocks apart from plain lexical blocks.
	 */
	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.CATCH_BLOCK;
	}

	@Override
	public ICatchBlockSymbol asCatchBlockSymbol() {
		return this;
	}

	@Override
	public boolean isCatchBlockSymbol() {
		return true;
	}
}
