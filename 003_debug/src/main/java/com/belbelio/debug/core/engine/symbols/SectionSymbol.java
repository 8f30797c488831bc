/*
 * A named section of an image, kept as a scope symbol covering the given address ranges, with a
 * fixed section kind. Unlike most siblings it overrides only the is-query, not an as-query.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISectionSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * Represents a section of an "image"
 * 
 */
public class SectionSymbol extends AddressRangeScopeSymbol implements ISectionSymbol
{
    /**
     * The address ranges go straight to the superclass, which uses them to answer address queries
     * for this section.
     */
    SectionSymbol(IScopeSymbol parent, String name, List<IAddressRange> addressRanges) throws DebugException
    {
        super(parent, name, addressRanges);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.SECTION;
    }

    @Override
    public boolean isSectionSymbol()
    {
        return true;
    }

}
