/*
 * Base for types that hold member symbols as children. It acts as a scope so members can be looked
 * up under it, and listMembers narrows the children the filter selects down to member symbols
 * only. Subclasses supply the kind.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IMemberSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IStructuredTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of structured types which may contain member symbols
 * 
 */
public abstract class StructuredTypeSymbol extends TypeSymbol implements IStructuredTypeSymbol
{
    public StructuredTypeSymbol(IScopeSymbol parent, String name) throws DebugException
    {
        super(parent, name);
    }

    @Override
    public List<IMemberSymbol> listMembers(ISymbolFilter filter) throws DebugException
    {
        // A new list is built on each call, so callers may change it without touching the symbol
        // tree.
        List<IMemberSymbol> members = new ArrayList<IMemberSymbol>();
        
        for(ISymbol child : findChildSymbols(filter))
        {
            // The filter may also pass children that are not members, such as nested types; these
            // are skipped. For example, a filter returning a field and a nested type gives a
            // one-element list.
            if(child.isMemberSymbol())
                members.add(child.asMemberSymbol());
        }
        return members;
    }

    @Override
    public boolean isScopeSymbol()
    {
        return true;
    }
    
    @Override
    public IScopeSymbol asScopeSymbol()
    {
        return this;
    }
    
    @Override
    public IStructuredTypeSymbol asStructuredTypeSymbol()
    {
        return this;
    }
}
