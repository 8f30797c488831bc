package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbolsSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

/**
 * IImage symbols symbol.
 *
 *
 */
public class ImageSymbolsSymbol extends AddressRangeScopeSymbol implements IImageSymbolsSymbol
{

    /**
     * Image symbols symbol.
     *
     * @param parent
     *            Parent scope symbol.
     * @param name
     *            Image symbols symbol name.
     * @param addressRanges
     *            IAddress ranges location of the image symbols symbol.
     */
    ImageSymbolsSymbol(final IScopeSymbol parent, final String name, final List<IAddressRange> addressRanges)
        throws DebugException
    {
        // The address ranges are handed to the parent class as given. This constructor neither
        // checks nor copies them.
        super(parent, name, addressRanges);
    }

    @Override
    public int getKind() throws SymbolException
    {
        // ImageSymbol's listing filters select on -7, so this value must stay in step with them.
        return SymbolKinds.IMAGE_SYMBOLS;
    }

    @Override
    public IImageSymbolsSymbol asImageSymbolsSymbol()
    {
        // Returning this lets a caller that holds an ImageSymbol's child use it as its own
        // specific interface without a cast.
        return this;
    }
}
