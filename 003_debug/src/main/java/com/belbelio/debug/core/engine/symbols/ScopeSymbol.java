package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;

/**
 * Root of classes that represent scope symbols (eg scope unit, subprogram,
 * lexical scope etc)
 * 
 */
public abstract class ScopeSymbol extends Symbol implements IScopeSymbol
{
    /**
     * Protected, so only subclasses build scopes; the parent and name go straight to Symbol.
     */
    protected ScopeSymbol(IScopeSymbol parent, String name) throws DebugException
    {
        super(parent, name);
    }

    @Override
    public IScopeSymbol asScopeSymbol()
    {
        return this;
    }

    /**
     * Subclasses inherit true. StructuredTypeSymbol returns the same pair itself, because it is
     * not a ScopeSymbol.
     */
    @Override
    public boolean isScopeSymbol()
    {
        return true;
    }
}
