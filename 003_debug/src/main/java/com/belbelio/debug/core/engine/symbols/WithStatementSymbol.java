/*
 * Lexical block for a with statement. It inherits everything from LexicalBlockSymbol, including
 * the address ranges given at construction, and only changes the reported kind to WITH_STATEMENT
 * and the matching type check and cast.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IWithStatementSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Class which represents a with statement symbol
 */
public class WithStatementSymbol extends LexicalBlockSymbol implements IWithStatementSymbol {
	/**
	 * The constructor is package-private; the address range list is handed to LexicalBlockSymbol
	 * unchanged, together with the parent scope and name.
	 */
	WithStatementSymbol(final IScopeSymbol parentScope, final String name, final List<IAddressRange> addressRanges) throws DebugException {
		super(parentScope, name, addressRanges);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.WITH_STATEMENT;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#asWithStatementSymbol
     * ()
     */
    @Override
    public IWithStatementSymbol asWithStatementSymbol() {
        // Returns this instance, in step with isWithStatementSymbol returning true, so the cast
        // always succeeds for this class.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ISymbol#isWithStatementSymbol
     * ()
     */
    @Override
    public boolean isWithStatementSymbol() {
        return true;
    }
}
