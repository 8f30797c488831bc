/*
 * Union type built on StructuredTypeSymbol. It only sets the reported kind to UNION_TYPE and
 * answers the union type check and cast with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IUnionTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents a union type symbol
 */
public class UnionTypeSymbol extends StructuredTypeSymbol implements IUnionTypeSymbol {
	/**
	 * The constructor is package-private; the parent and name go unchanged to
	 * StructuredTypeSymbol.
	 */
	UnionTypeSymbol(final IScopeSymbol parent, final String name) throws DebugException {
		super(parent, name);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.UNION_TYPE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#isUnionTypeSymbol()
     */
    @Override
    public boolean isUnionTypeSymbol() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#asUnionTypeSymbol()
     */
    @Override
    public IUnionTypeSymbol asUnionTypeSymbol() {
        // Returns this instance, in step with isUnionTypeSymbol returning true, so a checked cast
        // always succeeds.
        return this;
    }
}
