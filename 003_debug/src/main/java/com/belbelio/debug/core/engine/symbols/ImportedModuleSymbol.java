package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IImportedModuleSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * IImported module symbol. <b>Note:</b> Imported module symbol is a scope symbol.
 *
 *
 */
public class ImportedModuleSymbol extends ScopeSymbol implements IImportedModuleSymbol
{

    /**
     * Imported module symbol.
     *
     * @param parent
     *            Parent scope symbol.
     * @param name
     *            Imported module symbol name.
     */
    ImportedModuleSymbol(final IScopeSymbol parent, final String name) throws DebugException
    {
        // Unlike imported declarations and imported units, this class extends ScopeSymbol, so an
        // imported module can own child symbols.
        super(parent, name);
    }

    @Override
    public int getKind() throws SymbolException
    {
        // FunctionSymbol.IMPORTED_MODULE_FILTER selects on 7, so changing this value empties
        // listImportedModuleSymbols.
        return SymbolKinds.IMPORTED_MODULE;
    }

    @Override
    public IImportedModuleSymbol asImportedModuleSymbol()
    {
        return this;
    }

    @Override
    public boolean isImportedModuleSymbol()
    {
        return true;
    }
}
