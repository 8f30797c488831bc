package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;

import java.util.List;

/**
 * Abstract class for Address Range Scope Symbols - this is a scope symbol which is created for a specific address range.
 * For example, a specific inlined function.
 */
public abstract class AbstractAddressRangeScopeSymbol extends AbstractScopeSymbol implements IAddressRangeScopeSymbol
{
    /**
     * Create an AbstractAddressRangeScopeSymbol.
     * 
     * @param parent the parent scope symbol
     * @param ranges the list of address ranges this symbol is valid for.
     * @throws DebugException if the symbol cannot be created.
     */
    public AbstractAddressRangeScopeSymbol(IScopeSymbol parent, List<IAddressRange> ranges) throws DebugException
    {
        // The ranges are passed up unchanged; this class adds no state of its own.
        super(parent, ranges);
    }
    
    /** {@inheritDoc} */
    @Override
    public IAddressRangeScopeSymbol asAddressRangeScopeSymbol()
    {
        // Both narrowing views return this, so one object serves as an address range scope symbol
        // and as an address range symbol.
        return this;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isAddressRangeScopeSymbol()
    {
        // Must stay true to match the view returned above, and likewise for isAddressRangeSymbol.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public IAddressRangeSymbol asAddressRangeSymbol()
    {
        return this;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isAddressRangeSymbol()
    {
        return true;
    }
}
