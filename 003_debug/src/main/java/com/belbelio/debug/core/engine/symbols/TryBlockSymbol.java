/*
 * Lexical block for a try block. It inherits everything from LexicalBlockSymbol, including the
 * address ranges given at construction, and only changes the reported kind to TRY_BLOCK and the
 * matching type check and cast.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITryBlockSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Class which represents a try block symbol
 */
public class TryBlockSymbol extends LexicalBlockSymbol implements ITryBlockSymbol {
	/**
	 * The constructor is package-private; the address range list is handed to LexicalBlockSymbol
	 * unchanged, together with the parent scope and name.
	 */
	TryBlockSymbol(final IScopeSymbol parentScope, final String name, final List<IAddressRange> addressRanges) throws DebugException {
		super(parentScope, name, addressRanges);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.TRY_BLOCK;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#asTryBlockSymbol
     * ()
     */
    @Override
    public ITryBlockSymbol asTryBlockSymbol() {
        // Returns this instance, in step with isTryBlockSymbol returning true, so the cast always
        // succeeds for this class.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#isTryBlockSymbol
     * ()
     */
    @Override
    public boolean isTryBlockSymbol() {
        return true;
    }
}
