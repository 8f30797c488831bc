/*
 * Names a symbol-backed value whose long name is the wrapped name prefixed by the quoted source
 * paths of the compilation units enclosing the symbol. Short and display names come from the
 * wrapped namer. The internal id is the formatter's fully qualified id of the symbol and ignores
 * the wrapped namer.
 */
package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.output.SymbolFormatter;

/**
 * Namer that prefixes the wrapped name with the enclosing compilation unit scopes of a symbol.
 */
public class ScopeName extends AbstractValueName {
    private static final String SCOPE_SOLUTION = "::"; // $NON-NLS-1$
    private final ISymbol symbol;
    private final AbstractValueName wrapped;

    private final String desc;

    public ScopeName(ISymbol symbol, AbstractValueName wrapped) throws DebugException {
        super(null);
        this.symbol = symbol;
        this.wrapped = wrapped;
        // The description is resolved once here; a symbol without one leaves it null, the same as
        // the inherited default.
        if (symbol.getProperties().hasDescription()) {
            desc = symbol.getProperties().getDescription().getLocalisedValue();
        } else {
            desc = null;
        }

    }

    private String getParentName() throws DebugException {
        StringBuilder name = new StringBuilder();
        ISymbol symbol = this.symbol;
        // Scopes are taken from the symbol's specification if it has one, else from its abstract
        // instance, else from the symbol itself.
        if (symbol.getProperties().hasSpecification()) {
            symbol = symbol.getProperties().getSpecification();
        } else if (symbol.getProperties().hasAbstractInstance()) {
            symbol = symbol.getProperties().getAbstractInstance();
        }

        ISymbol parent = symbol.getParentSymbol();
        // The walk stops at the first parent that is not a structure, namespace or compilation
        // unit, such as a function, so enclosing scopes beyond that point add nothing.
        while ((parent != null) && checkParentKind(parent)) {
            if (parent.getKind() == SymbolKinds.COMPILATION_UNIT) {
                String normalisedName = new PathString(parent.getName()).toString();
                // Only compilation units add text, and inserting at the front puts outer scopes
                // first, for example "a.c"::count, with the path normalised by PathString.
                name.insert(0, "\"" + normalisedName + "\"" + SCOPE_SOLUTION); //$NON-NLS-1$
            }
            parent = parent.getParentSymbol();
        }
        return name.toString();
    }

    private boolean checkParentKind(ISymbol parent) throws SymbolException {
        int kind = parent.getKind();
        if (kind == SymbolKinds.STRUCTURE_TYPE || kind == SymbolKinds.NAMESPACE
            || kind == SymbolKinds.COMPILATION_UNIT) {
            return true;
        } else
            return false;
    }

    @Override
    public String getShortName() throws DebugException {
        return wrapped.getShortName();
    }

    @Override
    public String getDisplayName() throws DebugException {
        return wrapped.getDisplayName();
    }

    @Override
    public String getLongName() throws DebugException {
        // A null wrapped long name means the value has no name, so no scope prefix is returned
        // either.
        if (wrapped.getLongName() == null) {
            return null;
        }
        return getParentName() + wrapped.getLongName();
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
        return 15;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public String getInternalId() throws DebugException {
        return SymbolFormatter.create().getFullyQualifiedId(symbol);
    }
}
