/*
 * Adapts a core expression type to the extension IExpressionType interface. The five type
 * predicates forward straight to the wrapped type and declare no exceptions. The two navigating
 * calls wrap the core type they return in a new adapter and turn DebugException into
 * DebugSessionException, so walking from an array to its element type, or from a pointer to its
 * target, stays inside the extension interface.
 */
package com.belbelio.debug.os.extension.expressions;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.expressions.IExpressionType;

public class ExpressionTypeAdapter implements IExpressionType
{
    /**
     * The core type being described; set once in the constructor.
     */
    private final com.belbelio.debug.core.interfaces.expreval.IExpressionType type;
    
    public ExpressionTypeAdapter(final com.belbelio.debug.core.interfaces.expreval.IExpressionType type)
    {
        this.type = type;
    }
    
    public boolean isIntegralType()
    {
        return type.isIntegralType();
    }

    public boolean isStructuredType()
    {
        return type.isStructuredType();
    }

    public boolean isArrayType() {
        return type.isArrayType();
    }

    public boolean isPointerType()
    {
        return type.isPointerType();
    }

    public boolean isStringType()
    {
        return type.isStringType();
    }

    /**
     * Each call builds a new adapter, so two calls give distinct objects over whatever the core
     * returns.
     */
    public IExpressionType getArrayElementType() throws DebugSessionException
    {
        try
        {
            return new ExpressionTypeAdapter(type.getArrayElementType());
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }

    public IExpressionType getPointedAtType() throws DebugSessionException
    {
        try
        {
            return new ExpressionTypeAdapter(type.getPointedAtType());
        } catch (DebugException e)
        {
            throw new DebugSessionException(e);
        }
    }
}
