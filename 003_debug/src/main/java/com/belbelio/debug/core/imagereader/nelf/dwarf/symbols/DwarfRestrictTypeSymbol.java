/*
 * Represents a restrict-qualified type from debug information; the qualified-type base class
 * supplies the rest, and this class fixes the kind to RESTRICT_TYPE, answers true to isRestrict
 * and returns itself from asRestrictTypeSymbol so callers can narrow without a cast.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.symbols;

import com.belbelio.debug.core.engine.symbols.AbstractQualifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IRestrictTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

public class DwarfRestrictTypeSymbol extends AbstractQualifiedTypeSymbol implements IRestrictTypeSymbol {

    DwarfRestrictTypeSymbol(IScopeSymbol parent) throws DebugException {
        super(parent);
    }

    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.RESTRICT_TYPE;
    }

    @Override
    public IRestrictTypeSymbol asRestrictTypeSymbol() {
        return this;
    }

    @Override
    public boolean isRestrict() {
        return true;
    }
}
