package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * This abstract class holds child symbols.
 */
public abstract class AbstractSymbolWithChildren extends AbstractScopeSymbol implements IScopeSymbol
{    
    // Can hold a List of children, or an ISymbolProvider to provide the children
    private Object children = null;
    
    /**
     * Create an AbstractSymbolWithChildren.
     * 
     * @param parent the parent scope symbol
     * @param ranges the list of address ranges this symbol is valid for.
     * @throws DebugException if the symbol cannot be created.
     */
    public AbstractSymbolWithChildren(IScopeSymbol parent, List<IAddressRange> ranges) throws DebugException 
    {
        // The children field starts null, meaning neither a list nor a provider.
        super(parent, ranges);
    }
    
    /** {@inheritDoc} */
    @Override
    public void addChildSymbol(ISymbol childSymbol) throws DebugException
    {
        // If a provider is stored, hasChildren is false and the provider is replaced by a new list
        // without being run.
        if (this.hasChildren() == false)
        {
            this.children = new ArrayList<ISymbol>();
        }

        // The cast holds because the field was either already a list or was just set to one.
        @SuppressWarnings("unchecked")
        ArrayList<ISymbol> childList = (ArrayList<ISymbol>)this.children;
        childList.add(childSymbol);
        
        // The parent class is told of the child only after the local list holds it.
        super.addChildSymbol(childSymbol);
    }
    
    /** {@inheritDoc} */
    @Override
    public void removeChildSymbol(ISymbol childSymbol) throws DebugException 
    {
        // With no list, whether null or a provider, removal does nothing and the parent class is
        // not told.
        if (this.hasChildren())
        {
            @SuppressWarnings("unchecked")
            ArrayList<ISymbol> childList = (ArrayList<ISymbol>)this.children;
            
            // Only an actual removal, of the first equal entry, drops the name lookup and informs
            // the parent class.
            if (childList.remove(childSymbol))
            {
                // The children have changed, so drop any name lookup
                if (this.getProperties().hasNameLookup())
                {
                    this.getProperties().removeNameLookup();
                }
    
                super.removeChildSymbol(childSymbol);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<ISymbol> findChildSymbols(ISymbolFilter filter) throws DebugException
    {
        // If there is a provider then ask it to create the children
        if (this.getProperties().hasProvider())
        {
            // Because the provider is removed before provideChildren runs, a provider that throws
            // is not retried, and calls back into this method do not call the provider again.
            ISymbolProvider provider = this.getProperties().getProvider();
            
            // Make sure we don't do this again - remove the provider
            this.getProperties().removeProvider();
            
            // Get the provider to create the children as symbol objects
            provider.provideChildren(this);
            
            // Trim the child list now it has been filled
            this.compact();
        }
        
        // Also covers a provider that added no children.
        if (this.children == null)
        {
            // This symbol doesn't have any children - delegate to the parent class
            return super.findChildSymbols(filter);
        }
        
        if (filter == null)
        {
            // Return all of the symbols
            @SuppressWarnings("unchecked")
            List<ISymbol> symbols = (List<ISymbol>)this.children;
            
            // This is the internal list itself, not a copy, so changes made by callers alter this
            // symbol's children.
            return symbols;
        }
        
        // Check each of the symbols to determine if the filter wants them
        List<ISymbol> symbols = new ArrayList<ISymbol>();
        
        @SuppressWarnings("unchecked")
        ArrayList<ISymbol> childList = (ArrayList<ISymbol>)(this.children);
        
        for (ISymbol child : childList)
        {
            if (filter.returnSymbol(child))
            {
                symbols.add(child);
            }
        }

        // A new list in child order; it may be empty when nothing matches.
        return symbols;
    }
    
    /** {@inheritDoc} */
    @Override
    public void erase() throws DebugException
    {
        // Erase all of this symbols children
        if (this.hasChildren())
        {
            // A stored provider is not a list, so it is left in place and only the parent class's
            // erase runs.
            @SuppressWarnings("unchecked")
            ArrayList<ISymbol> childs = (ArrayList<ISymbol>)this.children;
            
            // Clear the reference to the list so we don't remove ourselves from it while iterating
            this.children = null;
            
            // Now we've disconnected the symbols from this symbol iterate them and erase
            for (ISymbol child : childs)
            {
                // The list is already detached, so a child removing itself from this symbol cannot
                // cause a ConcurrentModificationException.
                child.erase();
            }
        }
       
        // Now we've cleared the array from this symbol, the rest of the erase can continue
        super.erase();
    }
    
    /**
     * Trim any unused internal capacity for this symbol.
     */
    public void compact()
    {
        if (this.hasChildren())
        {
            @SuppressWarnings("unchecked")
            ArrayList<ISymbol> childList = (ArrayList<ISymbol>)this.children;

            // This only frees spare capacity; the children and their order are unchanged.
            childList.trimToSize();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public ISymbolProvider getProvider() throws DebugException
    {
        if (this.hasProvider())
        {
            // The provider shares the children field, so the cast holds only after hasProvider.
            return (ISymbolProvider)this.children;
        }
        
        return super.getProvider();
    }
        
    /** {@inheritDoc} */
    @Override
    public boolean hasProvider() throws DebugException
    {
        if (this.children != null && this.children instanceof ISymbolProvider)
        {
            return true;
        }
        
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    public void setProvider(ISymbolProvider provider) throws DebugException
    {
        // When a list already exists it is kept, and the parent class decides what to do with the
        // provider.
        if (this.children == null)
        {
            // The symbol doesn't have any children yet - store the provider
            this.children = provider;
        }
        else if (this.hasProvider())
        {
            // This symbol already has a provider, replace it
            this.children = provider;
        }
        else
        {
            // The symbol already has children - delegate to the parent class
            super.setProvider(provider);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void removeProvider() throws DebugException
    {
        if (this.hasProvider())
        {
            // Holding a list leaves it untouched here, and the parent class is not called.
            this.children = null;   
        }
    }
    
    /**
     * Check whether this symbol holds a list of children rather than a provider.
     */
    boolean hasChildren()
    {
        // Null and a provider both count as having no child list.
        if (this.children != null && !(this.children instanceof ISymbolProvider))
        {
            return true;
        }
        
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    public IScopeSymbol asScopeSymbol()
    {
        return this;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isScopeSymbol()
    {
        return true;
    }
}
