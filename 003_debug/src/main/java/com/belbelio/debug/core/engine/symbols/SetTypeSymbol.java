/*
 * Describes a set type as a derived type over the type of its elements, with a fixed set kind and
 * the matching is/as pair.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISetTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents set types
 * 
 */
public class SetTypeSymbol extends DerivedTypeSymbol implements ISetTypeSymbol
{
    SetTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType) throws DebugException
    {
        // No size expression is passed, so any size for a set type must come from the superclass's
        // own handling of a null size.
        super(parent, name, baseType, null);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.SET_TYPE;
    }

    @Override
    public boolean isSetTypeSymbol()
    {
        return true;
    }

    @Override
    public ISetTypeSymbol asSetTypeSymbol()
    {
        return this;
    }
}
