/*
 * Marks a const-qualified type; every other type question still goes through CDerivedType to the
 * underlying type.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

/**
 * Corresponds to a const type.
 */
public class CConstType extends CDerivedType {
    CConstType(DebugServiceProxy proxy, ISymbolContext symbolContext, ISymbol symbol) throws DebugException {
        super(proxy, symbolContext, symbol);
    }

    public CConstType(DebugServiceProxy proxy, ISymbolContext cc, ISymbol symbol, int bitfieldSize)
    throws DebugException {
        super(proxy, cc, symbol, bitfieldSize);
    }

    @Override
    public boolean isConstType() {
        return true;
    }
}
