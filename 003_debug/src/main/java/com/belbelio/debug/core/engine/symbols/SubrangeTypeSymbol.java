/*
 * Describes a subrange type built from a parent and a name only, with a fixed subrange kind and
 * the matching is/as pair.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISubrangeTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents subrange types
 * 
 */
public class SubrangeTypeSymbol extends TypeSymbol implements ISubrangeTypeSymbol
{
    /**
     * No base type or bounds are passed here; the constructor records only the parent scope and
     * name.
     */
    SubrangeTypeSymbol(IScopeSymbol parent, String name) throws DebugException
    {
        super(parent, name);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.SUBRANGE_TYPE;
    }

    @Override
    public boolean isSubrangeTypeSymbol()
    {
        return true;
    }

    @Override
    public ISubrangeTypeSymbol asSubrangeTypeSymbol()
    {
        return this;
    }
}
