/*
 * Represents a typedef as a CDerivedType that adds no behaviour of its own. Its two constructors
 * differ only in whether a bitfield size is passed on to the superclass.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

/**
 * A typedef type.
 */
public class CTypedef extends CDerivedType {

    public CTypedef(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
        super(proxy, context, symbol);
    }

    public CTypedef(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol, int bitfieldSize) throws DebugException {
        super(proxy, context, symbol, bitfieldSize);
    }
}
