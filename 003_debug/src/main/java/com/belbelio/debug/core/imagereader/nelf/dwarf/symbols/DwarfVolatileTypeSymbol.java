/*
 * Represents a volatile-qualified type from debug information; the qualified-type base class does
 * the rest, and this class fixes the kind to VOLATILE_TYPE, answers true to isVolatile and returns
 * itself from asVolatileTypeSymbol so callers can narrow without a cast.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.symbols;

import com.belbelio.debug.core.engine.symbols.AbstractQualifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVolatileTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

public class DwarfVolatileTypeSymbol extends AbstractQualifiedTypeSymbol implements IVolatileTypeSymbol {

    DwarfVolatileTypeSymbol(IScopeSymbol parent) throws DebugException {
        super(parent);
    }

    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.VOLATILE_TYPE;
    }

    @Override
    public IVolatileTypeSymbol asVolatileTypeSymbol() {
        return this;
    }

    @Override
    public boolean isVolatile() {
        // Volatile type qualified.
        return true;
    }
}
