/*
 * Records a base-class relationship as a scope symbol that can also be used as a field. The
 * constructor attaches the optional base type and member location, and the kind, inheritance and
 * field casts expose the same object.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.IInheritanceSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMemberLocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * IClassSymbol InheritanceSymbol symbol.
 *
 *
 */
public class InheritanceSymbol extends ScopeSymbol implements IInheritanceSymbol
{
    InheritanceSymbol(final IScopeSymbol parent, final String name, final ITypeSymbol baseType,
        final IMemberLocationDescription memberLocation) throws DebugException
    {
        super(parent, name);
        // Callers may pass null for the base type, in which case the type setter is simply not
        // called.
        if (baseType != null)
        {
            setType(baseType);
        }

        // The member location follows the same rule, since null leaves setMemberLocation uncalled.
        if (memberLocation != null)
        {
            this.setMemberLocation(memberLocation);
        }
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.INHERITANCE;
    }

    /**
     * Returning this as an IFieldSymbol means an inheritance entry is also a field symbol, so code
     * handling class members can treat it like one.
     */
    @Override
    public IFieldSymbol asFieldSymbol()
    {
        return this;
    }

    @Override
    public IInheritanceSymbol asInheritanceSymbol()
    {
        return this;
    }

    @Override
    public boolean isInheritanceSymbol()
    {
        return true;
    }
}
