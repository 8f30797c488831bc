/*
 * Represents an imported unit as a leaf symbol that holds only the parent and name kept by the
 * Symbol base. Its kind is SymbolKinds.IMPORTED_UNIT, and its unit-specific test and cast both
 * identify it.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IImportedUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * IImported unit symbol.
 *
 *
 */
public class ImportedUnitSymbol extends Symbol implements IImportedUnitSymbol
{

    /**
     * Imported unit symbol.
     *
     * @param parent
     *            Parent scope symbol.
     * @param name
     *            Imported unit symbol name.
     */
    ImportedUnitSymbol(final IScopeSymbol parent, final String name) throws DebugException
    {
        super(parent, name);
    }

    /**
     * Unlike an imported module, an imported unit extends Symbol rather than ScopeSymbol, so it
     * takes no scope behaviour from this class.
     */
    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.IMPORTED_UNIT;
    }

    @Override
    public IImportedUnitSymbol asImportedUnitSymbol()
    {
        return this;
    }

    @Override
    public boolean isImportedUnitSymbol()
    {
        return true;
    }
}
