/*
 * Describes a reference type as a derived type over a base type, with an optional size expression
 * passed to the superclass. Values are encoded as addresses, and the class reports a fixed symbol
 * kind plus the matching is/as query pair.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.IReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * Represents reference types
 * 
 */
public class ReferenceTypeSymbol extends DerivedTypeSymbol implements IReferenceTypeSymbol
{
    ReferenceTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType, IExpressionDescription sizeInBits)
            throws DebugException
    {
        super(parent, name, baseType, sizeInBits);
        // Comes after super so the address encoding overrides whatever the superclass constructor
        // set, rather than inheriting the base type's encoding.
        setEncoding(Encoding.ADDRESS);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.REFERENCE_TYPE;
    }

    @Override
    public boolean isReferenceTypeSymbol()
    {
        return true;
    }

    @Override
    public IReferenceTypeSymbol asReferenceTypeSymbol()
    {
        return this;
    }
}
