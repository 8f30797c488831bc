/*
 * Wraps a base type symbol, reporting itself as a base type and deciding floating-point status
 * from its encoding.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

/**
 * Corresponds to a base type.
 */
public class CBaseType extends CType {

    public CBaseType(DebugServiceProxy proxy, ISymbolContext symbolContext, ISymbol symbol) throws DebugException {
        super(proxy, symbolContext, symbol);
    }

    /**
     * Same as the other constructor but also passes a bitfield size on to CType.
     */
    public CBaseType(DebugServiceProxy proxy, ISymbolContext ci, ISymbol symbol, int bitfieldSize) throws DebugException {
        super(proxy, ci, symbol, bitfieldSize);
    }

    @Override
    public boolean isFloatingPointType() {
        try {
            switch (getEncoding()) {
            case FLOAT:
                return true;
            }
            return false;
        } catch (DebugException e) {
            return false;
        }
    }

    @Override
    public boolean isBaseType() {
        return true;
    }

}
