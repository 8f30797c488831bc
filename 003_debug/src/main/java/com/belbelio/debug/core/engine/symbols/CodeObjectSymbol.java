/*
 * Models a code object, such as a function, as an object symbol that spans one or more address
 * ranges. It adds only its kind code and the type checks that let callers narrow it to
 * ICodeObjectSymbol.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ICodeObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * A CodeObjectSymbol is an symbol (typically) describing a function.
 *
 */

public class CodeObjectSymbol extends ObjectSymbol implements ICodeObjectSymbol {
	/**
	 * The address ranges are passed unchanged to the ObjectSymbol constructor.
	 */
	CodeObjectSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException {
		super(parent, name, addressRanges);
	}

	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.CODE_OBJECT;
	}

	@Override
	public ICodeObjectSymbol asCodeObjectSymbol() {
		return this;
	}

	@Override
	public boolean isCodeObjectSymbol() {
		return true;
	}


}
