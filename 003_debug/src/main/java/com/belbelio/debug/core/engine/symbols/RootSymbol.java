/*
 * The top symbol of the tree: it has no parent and no address ranges of its own. It offers
 * listings of its direct children chosen by kind through shared filters. Two filters are built
 * once and reused: one for images and interpreter units together, one for interpreter frames.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Represents the root symbol
 * 
 */
public class RootSymbol extends AddressRangeScopeSymbol implements IRootSymbol
{
    /**
     * List Image and Interpreter units
     */
    static final ISymbolFilter IMAGE_AND_INTERPRETER_FILTER = SymbolFilterFactory
            .getFilter(new int[] { SymbolKinds.IMAGE, SymbolKinds.INTERPRETER_UNIT });

    /**
     * filter for interpreter stack frame scopes
     */
    static final ISymbolFilter INTERPRETER_FRAME_FILTER = SymbolFilterFactory
            .getFilter(SymbolKinds.INTERPRETER_FRAME);

    /**
     * Passes a null parent, which marks this as the root, and null address ranges to the
     * address-range superclass.
     */
    RootSymbol(String name) throws DebugException
    {
        super(null, name, null);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.ROOT;
    }

    @Override
    public IRootSymbol asRootSymbol()
    {
        return this;
    }

    @Override
    public boolean isRootSymbol()
    {
        return true;
    }

    @Override
    public List<ISymbol> listRegisterSets() throws DebugException
    {
        // Returns only direct children whose kind matches the shared register-set filter; register
        // sets nested deeper are not included.
        return findChildSymbols(SymbolFilterFactory.REGISTER_SET_FILTER);
    }

    @Override
    public List<ISymbol> listImageAndInterpretUnitSymbols() throws DebugException
    {
        // One filter accepts both kinds, so the result mixes images and interpreter units in a
        // single list, in whatever order findChildSymbols yields.
        return findChildSymbols(IMAGE_AND_INTERPRETER_FILTER);
    }

    @Override
    public List<ISymbol> listInterpreterFrameScopes() throws DebugException
    {
        // Reuses the static frame filter instead of building a new filter on each call.
        return findChildSymbols(INTERPRETER_FRAME_FILTER);
    }
}
