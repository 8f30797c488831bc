/*
 * Unnamed scope symbol for a type unit. The class only fixes the name to null, reports the
 * TYPE_UNIT kind and returns itself from asTypeUnitSymbol.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Class which represents an unnamed type unit scope symbol
 */
public class TypeUnitSymbol extends ScopeSymbol implements ITypeUnitSymbol {
	TypeUnitSymbol(final IScopeSymbol parent) throws DebugException {
        // Callers give only the parent; the name passed up to ScopeSymbol is always null.
        super(parent, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#getKind()
     */
    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.TYPE_UNIT;
    }

	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#asTypeUnitSymbol()
	 */
	@Override
	public ITypeUnitSymbol asTypeUnitSymbol() throws DebugException {
		// Returns this instance, so the cast always succeeds for this class.
		return this;
	}
}
