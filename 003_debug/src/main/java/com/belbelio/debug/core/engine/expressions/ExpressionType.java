package com.belbelio.debug.core.engine.expressions;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expreval.IExpressionType;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * Answers questions about a symbol type for expression results. Each check first resolves the
 * underlying type, then tests what kind of type it is or how a base type is encoded. The is...
 * predicates catch DebugException and answer false. The getArrayElementType and getPointedAtType
 * accessors let the exception propagate instead.
 */
public class ExpressionType implements IExpressionType {

    private final ITypeSymbol typeSymbol;

    ExpressionType(ITypeSymbol typeSymbol) {
        this.typeSymbol = typeSymbol;
    }

    /**
     * This accessor is package-private. It is how ExpressionResult gets back the raw symbol behind
     * a type it received through the interface.
     */
    ITypeSymbol getTypeSymbol() {
        return typeSymbol;
    }

    /**
     * A type is integral only if it is a base type encoded as signed, unsigned, signed char or
     * unsigned char. Any other encoding, or any type that is not a base type, gives false.
     */
    public boolean isIntegralType() {
        try {
            ITypeSymbol type = typeSymbol.getUnderlyingType();

            if (!type.isBaseTypeSymbol()) {
                return false;
            }

            Encoding encoding = type.asBaseTypeSymbol().getEncoding();
            switch (encoding) {
                case SIGNED:
                case UNSIGNED:
                case SIGNED_CHAR:
                case UNSIGNED_CHAR:
                    break;

                default:
                    return false;
            }

            return true;

        } catch (DebugException e) {
            return false;
        }
    }

    public boolean isStructuredType() {
        try {
            ITypeSymbol type = typeSymbol.getUnderlyingType();

            // Structs, classes and unions all count as structured types, which matches the values
            // ExpressionResult.getStructureMembers can list.
            return type.isStructTypeSymbol() || type.isClassTypeSymbol() || type.isUnionTypeSymbol();

        } catch (DebugException e) {
        }

        return false;
    }

    public boolean isArrayType() {
        try {
            ITypeSymbol type = typeSymbol.getUnderlyingType();
            return type.isArrayTypeSymbol();

        } catch (DebugException e) {
        }

        return false;
    }

    public boolean isPointerType() {
        try {
            ITypeSymbol type = typeSymbol.getUnderlyingType();
            return type.isPointerTypeSymbol();

        } catch (DebugException e) {
        }

        return false;
    }

    /**
     * A string is a pointer to, or an array of, a char-encoded base type, such as char * or
     * char[16]. A pointer to int, or an array of int, gives false.
     */
    public boolean isStringType() {
        try {
            ITypeSymbol type = typeSymbol.getUnderlyingType();

            if (type.isPointerTypeSymbol()) {
                return isCharType(type.asPointerTypeSymbol().getType());

            } else if (type.isArrayTypeSymbol()) {
                return isCharType(type.asArrayTypeSymbol().getType());
            }

            return false;

        } catch (DebugException e) {
        }

        return false;
    }

    /**
     * The element type is wrapped as it stands, not resolved; isCharType does that resolving
     * itself when it needs to.
     */
    public IExpressionType getArrayElementType() throws DebugException {
        ITypeSymbol type = typeSymbol.getUnderlyingType();

        return new ExpressionType(type.asArrayTypeSymbol().getType());
    }

    @Override
    public IExpressionType getPointedAtType() throws DebugException {
        ITypeSymbol type = typeSymbol.getUnderlyingType();

        return new ExpressionType(type.asPointerTypeSymbol().getType());
    }

    /**
     * The element type is resolved again here, so an element type whose underlying type is a
     * char-encoded base type also counts as char.
     */
    private boolean isCharType(ITypeSymbol type) {
        try {
            type = type.getUnderlyingType();

            if (!type.isBaseTypeSymbol()) {
                return false;
            }

            Encoding encoding = type.asBaseTypeSymbol().getEncoding();
            switch (encoding) {
                case SIGNED_CHAR:
                case UNSIGNED_CHAR:
                    return true;

                default:
                    break;
            }

        } catch (DebugException e) {
        }

        return false;
    }

}
