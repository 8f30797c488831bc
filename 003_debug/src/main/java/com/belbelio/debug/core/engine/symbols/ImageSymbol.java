/*
 * Represents a loaded image as an address-range scope that also records what kind of image it is.
 * Its list methods select child symbols by kind, returning either the image-symbols children alone
 * or the image-symbols and debug-symbols children together.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * IImage symbol.
 *
 *
 */
public class ImageSymbol extends AddressRangeScopeSymbol implements IImageSymbol
{

    /**
     * Kind of image represented.
     */
    private final ImageKind imageKind;

    /**
     * Image symbol.
     *
     * @param parent
     *            Parent scope symbol.
     * @param name
     *            Image symbol name.
     * @param addressRanges
     *            IAddress ranges location of the image.
     */
    ImageSymbol(final IScopeSymbol parent, final String name, final List<IAddressRange> addressRanges,
        @Nonnull final ImageKind imageKind) throws DebugException
    {
        super(parent, name, addressRanges);
        // The kind is stored as given, and getImageKind returns this same reference, so its
        // @Nonnull promise holds only when callers pass a non-null kind.
        this.imageKind = imageKind;
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.IMAGE;
    }

    @Override
    public IImageSymbol asImageSymbol()
    {
        return this;
    }

    @Override
    public List<ISymbol> listImageSymbolsSymbol() throws DebugException
    {
        // Gets a kind filter for SymbolKinds.IMAGE_SYMBOLS from the factory on each call and hands
        // it to the inherited findChildSymbols.
        return findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.IMAGE_SYMBOLS));
    }

    @Override
    public List<ISymbol> listImageAndDebugSymbolsSymbol() throws DebugException
    {
        // Passes both kinds in one array to build a single filter, unlike listImageSymbolsSymbol,
        // which passes one kind.
        return findChildSymbols(SymbolFilterFactory.getFilter(new int[] { SymbolKinds.IMAGE_SYMBOLS,
                SymbolKinds.DEBUG_SYMBOLS }));
    }

    @Override
    @Nonnull
    public ImageKind getImageKind()
    {
        return this.imageKind;
    }
}
