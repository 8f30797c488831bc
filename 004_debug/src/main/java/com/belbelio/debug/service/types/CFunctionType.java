/*
 * Treats a function type as a derived type with fixed category answers: true only for
 * isFunctionType, and false for array, base, enumeration, floating-point, pointer,
 * pointer-to-member, reference and structured. isConstType, isVolatileType, isRestrictType and
 * isRValueReferenceType are not overridden, so they still forward to the underlying type as in
 * CDerivedType.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.symbols.types.IFunctionTypeSymbol;

/**
 * Corresponds to a function type.
 */
public class CFunctionType extends CDerivedType implements IFunctionTypeSymbol {

    public CFunctionType(DebugServiceProxy serviceProxy, ISymbolContext symbolContext, ISymbol symbol) throws DebugException {
        super(serviceProxy, symbolContext, symbol);
    }

    @Override
    public boolean isArrayType() {
        return false;
    }

    @Override
    public boolean isBaseType() {
        return false;
    }

    @Override
    public boolean isEnumerationType() {
        return false;
    }

    @Override
    public boolean isFloatingPointType() {
        return false;
    }

    @Override
    public boolean isFunctionType() {
        return true;
    }

    @Override
    public boolean isPointerToMemberType() {
        return false;
    }

    @Override
    public boolean isPointerType() {
        return false;
    }

    @Override
    public boolean isReferenceType() {
        return false;
    }

    @Override
    public boolean isStructuredType() {
        return false;
    }

    @Override
    public IFunctionTypeSymbol getFunctionTypeSymbol() {
        return this;
    }
}
