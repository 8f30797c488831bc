/*
 * Wraps a derived type symbol such as a typedef or const and answers most type questions by
 * forwarding them to the type its symbol refers to. That underlying CType is created through
 * CTypeFactory from the symbol's properties the first time it is needed. Because the underlying
 * type may itself be a CDerivedType, a question walks the chain until a type answers directly, so
 * a typedef of a typedef of float reports isFloatingPointType as true.
 */
package com.belbelio.debug.service.types;

import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.symbols.types.IDerivedTypeSymbol;
import com.belbelio.debug.service.variables.LazyCachedValue;

/**
 * Corresponds to a derived type.
 */
public class CDerivedType extends CType implements IDerivedTypeSymbol {
    /**
     * Built from getSymbol().getProperties().getType(), the type this symbol refers to, and read
     * with the symbol context's connection.
     */
    private LazyCachedValue<CType> baseType = new LazyCachedValue<CType>(true, new IEngineTask<DebugException, CType>() {
        @Override
        public CType run() throws DebugException {
            return CTypeFactory.createType(getProxy(), getSymbolContext(), getSymbol().getProperties().getType());
        }
    });

    CDerivedType(DebugServiceProxy proxy, ISymbolContext symbolContext, ISymbol symbol) throws DebugException {
        super(proxy, symbolContext, symbol);
    }

    public CDerivedType(DebugServiceProxy proxy, ISymbolContext cc, ISymbol symbol, int bitfieldSize) throws DebugException {
        super(proxy, cc, symbol, bitfieldSize);
    }

    /**
     * Returns null instead of throwing when the underlying type cannot be built, so every
     * forwarding predicate below treats that failure as false.
     */
    public CType getBaseType() {
        try {
            return baseType.getValue(getSymbolContext().getConnection());
        } catch (DebugException e) {
            return null;
        }
    }

    @Override
    public boolean isDerivedType() {
        return true;
    }

    @Override
    public boolean isBaseType() {
        // Pattern for each predicate below: ask the underlying type, or answer false when it is
        // null.
        CType type = getBaseType();
        if (type != null) {
            return type.isBaseType();
        }
        return false;
    }

    @Override
    public boolean isConstType() {
        // A CConstType underneath makes this true for, say, a typedef of a const type.
        CType type = getBaseType();
        if (type != null) {
            return type.isConstType();
        }
        return false;
    }

    @Override
    public boolean isEnumerationType() {
        CType type = getBaseType();
        if (type != null) {
            return type.isEnumerationType();
        }
        return false;
    }

    @Override
    public boolean isFloatingPointType() {
        CType type = getBaseType();
        if (type != null) {
            return type.isFloatingPointType();
        }
        return false;
    }

    @Override
    public boolean isFunctionType() {
        CType type = getBaseType();
        if (type != null) {
            return type.isFunctionType();
        }
        return false;
    }

    @Override
    public boolean isPointerToMemberType() {
        CType type = getBaseType();
        if (type != null) {
            return type.isPointerToMemberType();
        }
        return false;
    }

    @Override
    public boolean isPointerType() {
        CType type = getBaseType();
        if (type != null) {
            return type.isPointerType();
        }
        return false;
    }

    @Override
    public boolean isReferenceType() {
        CType type = getBaseType();
        if (type != null) {
            return type.isReferenceType();
        }
        return false;
    }

    @Override
    public boolean isRValueReferenceType() {
        CType type = getBaseType();
        if (type != null) {
            return type.isRValueReferenceType();
        }
        return false;
    }

    @Override
    public boolean isRestrictType() {
        CType type = getBaseType();
        if (type != null) {
            return type.isRestrictType();
        }
        return false;
    }

    @Override
    public boolean isStructuredType() {
        CType type = getBaseType();
        if (type != null) {
            return type.isStructuredType();
        }
        return false;
    }

    @Override
    public boolean isVolatileType() {
        CType type = getBaseType();
        if (type != null) {
            return type.isVolatileType();
        }
        return false;
    }

    @Override
    public IDerivedTypeSymbol getDerivedTypeSymbol() {
        return this;
    }
}
