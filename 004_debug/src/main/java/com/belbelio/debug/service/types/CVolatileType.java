/*
 * Represents a volatile-qualified type as a CDerivedType that reports itself volatile. The
 * package-private constructor takes no bitfield size, while the public one passes a bitfield size
 * on to CDerivedType.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

/**
 * A volatile-type.
 */
public class CVolatileType extends CDerivedType {

    CVolatileType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
        super(proxy, context, symbol);
    }

    public CVolatileType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol, int bitfieldSize) throws DebugException {
        super(proxy, context, symbol, bitfieldSize);
    }

    @Override
    public boolean isVolatileType() {
        return true;
    }

}
