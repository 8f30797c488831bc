/*
 * Represents an imported declaration as a leaf symbol with no state of its own beyond the parent
 * and name kept by the Symbol base. It reports SymbolKinds.IMPORTED_DECLARATION and answers its
 * own type test and cast with itself.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IImportedDeclarationSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

/**
 * IImported declaration symbol.
 *
 *
 */
public class ImportedDeclarationSymbol extends Symbol implements IImportedDeclarationSymbol
{

    /**
     * Imported declaration symbol.
     *
     * @param parent
     *            Parent scope symbol.
     * @param name
     *            Imported declaration symbol name.
     */
    ImportedDeclarationSymbol(final IScopeSymbol parent, final String name) throws DebugException
    {
        super(parent, name);
    }

    @Override
    public int getKind() throws SymbolException
    {
        return SymbolKinds.IMPORTED_DECLARATION;
    }

    @Override
    public IImportedDeclarationSymbol asImportedDeclarationSymbol()
    {
        return this;
    }

    /**
     * A true result here tells callers that asImportedDeclarationSymbol returns this object rather
     * than failing.
     */
    @Override
    public boolean isImportedDeclarationSymbol()
    {
        return true;
    }
}
