/*
 * Image symbol contract: an address-range scope with build id, dependencies and entry address
 * properties. It also offers two symbol listings and an image kind.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.properties.IBuildIdProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IDependanciesProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IEntryAddressProperty;

import java.util.List;

public interface IImageSymbol extends
    IAddressRangeScopeSymbol,
    IBuildIdProperty,
    IDependanciesProperty,
    IEntryAddressProperty 
{
    List<ISymbol> listImageSymbolsSymbol() throws DebugException;
    List<ISymbol> listImageAndDebugSymbolsSymbol() throws DebugException;
    /**
     * Unlike the two listings above, this accessor declares no DebugException.
     */
    ImageKind getImageKind();

    /**
     * Basic image kinds.
     */
    enum ImageKind { 
        EXECUTABLE,
        SHARED_OBJECT,
        RELOCATABLE_OBJECT,
        /**
         * NONE is one of the four kinds, so a caller switching on getImageKind must handle it.
         */
        NONE,
    }
}
