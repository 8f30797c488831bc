/*
 * Wraps another type symbol with a qualifier and answers most type questions by passing them to
 * that wrapped type, read through getType(). The qualifier flags return the wrapped type's answer,
 * or false when no type is set, so qualifiers stacked in a chain are all reported from the
 * outermost wrapper. Subclasses override only the flag for their own qualifier. Unqualified type,
 * underlying type and size queries are forwarded unchanged.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.IQualifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * Represents qualified types (eg const, volatile, restrict)
 * 
 */
public abstract class QualifiedTypeSymbol extends TypeSymbol implements IQualifiedTypeSymbol
{
    /**
     * A null type leaves the type unset; the flag queries then report false, but the unqualified,
     * underlying and size queries need a type to be set before they are called.
     */
    QualifiedTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol type) throws DebugException
    {
        super(parent, name);
        if (type != null)
            setType(type);
    }

    @Override
    public ITypeSymbol getUnqualifiedType() throws DebugException
    {
        // Walks down the chain of wrappers: for const wrapping volatile wrapping int, each level
        // forwards until int gives its own answer.
        return getType().getUnqualifiedType();
    }

    @Override
    public ITypeSymbol getUnderlyingType() throws DebugException
    {
        return getType().getUnderlyingType();
    }

    @Override
    public boolean isConst() throws DebugException
    {
        ITypeSymbol type = getType();
        // A qualifier further down still counts: a restrict wrapping a const answers true here
        // because the const below reports it.
        return type != null ? type.isConst() : false;
    }

    @Override
    public boolean isPacked() throws DebugException
    {
        ITypeSymbol type = getType();
        return type != null ? type.isPacked() : false;
    }

    @Override
    public boolean isRestrict() throws DebugException
    {
        ITypeSymbol type = getType();
        return type != null ? type.isRestrict() : false;
    }

    @Override
    public boolean isSharedTypeSymbol() throws DebugException
    {
        ITypeSymbol type = getType();
        return type != null ? type.isSharedTypeSymbol() : false;
    }

    @Override
    public boolean isVolatile() throws DebugException
    {
        ITypeSymbol type = getType();
        return type != null ? type.isVolatile() : false;
    }

    @Override
    public IQualifiedTypeSymbol asQualifiedTypeSymbol()
    {
        return this;
    }

    @Override
    public boolean hasSizeInBits() throws DebugException
    {
        // The qualifier contributes no size of its own here, so both size queries return exactly
        // what the wrapped type reports.
        return getType().hasSizeInBits();
    }

    @Override
    public IExpressionValue getSizeInBits(ISymbolContext context) throws DebugException
    {
        return getType().getSizeInBits(context);
    }
}
