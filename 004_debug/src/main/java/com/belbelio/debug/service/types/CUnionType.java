/*
 * Represents a union as a CTypeStructure whose kind is fixed to UNION, so it reuses that class's
 * lookups of base classes, members and static members.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

/**
 * A union type.
 */
public class CUnionType extends CTypeStructure {

    public CUnionType(DebugServiceProxy proxy, ISymbolContext context, ISymbol symbol) throws DebugException {
        super(proxy, context, symbol);
    }

    @Override
    public StructuredTypeKind getStructuredTypeKind() {
        return StructuredTypeKind.UNION;
    }

    /**
     * Returns true directly, which matches what the kind comparison in CTypeStructure would give.
     */
    @Override
    public boolean isUnionType() {
        return true;
    }
}
