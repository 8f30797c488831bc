/*
 * Describes an r-value reference type as a derived type over a base type, with an optional size
 * expression handed to the superclass. Its values are encoded as addresses, and it identifies
 * itself through a fixed symbol kind and the matching is/as query pair.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.IRValueReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represent r-value reference types
 * 
 */
public class RValueReferenceTypeSymbol extends DerivedTypeSymbol implements IRValueReferenceTypeSymbol
{
    RValueReferenceTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType, IExpressionDescription sizeInBits)
            throws DebugException
    {
        super(parent, name, baseType, sizeInBits);
        // Set after the super call so it replaces any encoding the superclass constructor may have
        // chosen; values of this type are then read as addresses, not in the base type's encoding.
        setEncoding(Encoding.ADDRESS);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.RVALUE_REFERENCE_TYPE;
    }

    @Override
    public boolean isRValueReferenceTypeSymbol()
    {
        return true;
    }

    @Override
    public IRValueReferenceTypeSymbol asRValueReferenceTypeSymbol()
    {
        return this;
    }
}
