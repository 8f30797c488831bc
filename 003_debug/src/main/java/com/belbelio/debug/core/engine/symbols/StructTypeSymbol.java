/*
 * Describes a struct type. Member listing and scope behaviour come from the structured-type
 * superclass, and this class adds only a fixed structure kind and the is/as pair.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents struct types
 * 
 */
public class StructTypeSymbol extends StructuredTypeSymbol implements IStructTypeSymbol
{
    StructTypeSymbol(IScopeSymbol parent, String name) throws DebugException
    {
        super(parent, name);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.STRUCTURE_TYPE;
    }

    @Override
    public boolean isStructTypeSymbol()
    {
        return true;
    }

    @Override
    public IStructTypeSymbol asStructTypeSymbol()
    {
        return this;
    }
}
