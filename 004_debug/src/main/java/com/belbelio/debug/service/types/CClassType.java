/*
 * Specializes a structured type for C++ classes: it reports the CLASS kind and answers true to
 * isClassType, leaving all other behaviour to CTypeStructure.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

/**
 * Corresponds to a C++ Class type.
 */
public class CClassType extends CTypeStructure {

    public CClassType(DebugServiceProxy proxy, ISymbolContext symbolContext, ISymbol symbol) throws DebugException {
        super(proxy, symbolContext, symbol);
    }

    @Override
    public StructuredTypeKind getStructuredTypeKind() {
        return StructuredTypeKind.CLASS;
    }

    @Override
    public boolean isClassType() {
        return true;
    }

}
