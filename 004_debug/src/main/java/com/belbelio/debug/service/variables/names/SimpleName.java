/*
 * Names a root variable directly from its symbol: the long name and internal id are the
 * formatter's fully qualified name, the short name is the symbol's own name and the display name
 * is its display-name property. Each form maps an empty string to null.
 */
package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.output.SymbolFormatter;

public class SimpleName extends AbstractValueName {
    private ISymbol symbol;

    public SimpleName(ISymbol symbol) {
        super(null);
        this.symbol = symbol;
    }

    @Override
    public String getLongName() throws DebugException {
        ISymbolFormatter formatter = SymbolFormatter.create();
        String name = formatter.getFullyQualifiedName(symbol);
        // Turning an empty result into null lets callers test only for null.
        if (name.isEmpty()) {
            // No name is a null name
            name = null;
        }
        return name;
    }

    private String getName() throws DebugException {
        return symbol.getName();
    }

    @Override
    public String getShortName() throws DebugException {
        String name = null;

        // A null symbol yields a null short name rather than throwing.
        if (symbol != null) {
            name = getName();
            if (name.isEmpty()) {
                // No name is a null name
                name = null;
            }
        }
        return name;
    }

    @Override
    public String getDisplayName() throws DebugException {
        String name = null;

        // Without a display-name property the display name is null, not the short name.
        if (symbol != null && symbol.getProperties().hasDisplayName()) {
            name = symbol.getProperties().getDisplayName();
            if (name.isEmpty()) {
                // No name is a null name
                name = null;
            }
        }
        return name;
    }

    @Override
    public boolean hasName() throws DebugException {
        if (symbol.getName() == null || symbol.getName().equals("")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int getPrecedence() {
        // Highest precedence, so an array element or member of this value is never parenthesised:
        // arr[0], not (arr)[0].
        return 15;
    }

    @Override
    public String getInternalId() throws DebugException {
        // For a root variable the long name and internal id match.
        return getLongName();
    }

}
