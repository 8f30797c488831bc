/*
 * A base for qualified type symbols that wrap another type symbol, held as the TYPE property. The
 * type is stored and exposed through the same property mechanics as the derived variant: TYPE is
 * handled here and other keys go to the superclass. Almost every type query is then forwarded to
 * the wrapped type: unqualified and underlying type, the qualifier flags, every kind check and the
 * size. A chain of qualifiers therefore resolves recursively down to the first type that answers
 * for itself. Each forwarding call goes through getType, so with no type set they throw
 * PropertyException.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IQualifiedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;

import java.util.List;

/**
 * AbstractQualifiedTypeSymbol is an abstract class that provides 
 * common implementation for IQualifiedTypeSymbol methods and 
 * properties.
 */
public abstract class AbstractQualifiedTypeSymbol extends AbstractTypeSymbol implements IQualifiedTypeSymbol
{
    /**
     * The wrapped type; null means unset, and every forwarding method below depends on it being
     * set.
     */
    private ITypeSymbol type = null;
    
    /**
     * Constructor.
     * 
     * @param parent the parent symbol
     * @throws DebugException if the symbol cannot be created.
     */
    public AbstractQualifiedTypeSymbol(IScopeSymbol parent) throws DebugException
    {
        // No address ranges are passed to the superclass.
        super(parent, null);
    }
        
    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(SymbolPropertyKey<T> key) throws DebugException
    {
        // Identity comparison, so only the shared SymbolProperties.TYPE constant is handled here.
        if (key == SymbolProperties.TYPE)
        {
            return (T) this.getType();
        }
        return super.getProperty(key);
    }
    
    /** {@inheritDoc} */
    @Override
    public List<SymbolPropertyKey<?>> getPropertyKeys()
    {
        // TYPE is appended only when a type is set, so callers see it in the keys exactly when
        // getProperty(TYPE) would succeed.
        List<SymbolPropertyKey<?>> keys = super.getPropertyKeys();
        
        // hasType only tests a field; the catch exists because it declares DebugException.
        try
        {
            if (this.hasType())
            {
                keys.add(SymbolProperties.TYPE);
            }        
        }
        catch (DebugException e) 
        {
        }
        
        return keys;
    }
    
    /** {@inheritDoc} */
    @Override
    public <T> void setProperty(SymbolPropertyKey<T> key, T t) throws DebugException, PropertyException
    {
        if (key == SymbolProperties.TYPE)
        {
            // A value that is not an ITypeSymbol throws ClassCastException; null clears the type
            // and breaks every forwarding call until a new type is set.
            this.setType((ITypeSymbol) t);
        }
        else
        {
            super.setProperty(key, t);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public ISymbolProperties getProperties() throws DebugException
    {
        return this;
    }
        
    /** {@inheritDoc} */
    @Override
    public <T> boolean contains(SymbolPropertyKey<T> key) throws DebugException, PropertyException
    {
        if (key == SymbolProperties.TYPE)
        {
            return this.hasType();
        }
        return super.contains(key);
    }
    
    /** {@inheritDoc} */
    @Override
    public <T> void removeProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException
    {
        if (key == SymbolProperties.TYPE)
        {
           // Same effect as setType(null).
           this.type = null; 
        }
        else
        {
            super.removeProperty(key);
        }
    }
    
    /**
     * Get the number of properties set on this symbol.
     */
    public int size()
    {
        // The type is the only property counted for this symbol
        int size = 0;
        
        // Counts only the type, ignoring superclass properties, so the result is 0 or 1.
        try
        {
            if (this.hasType())
            {
                size++;
            }        
        }
        catch (DebugException e) 
        {
        }
        
        return size;
    }
    
    /** {@inheritDoc} */
    @Override
    public ITypeSymbol getType() throws DebugException
    {
        if (this.hasType() == false)
        {
            // Every forwarding method below reaches this check first, so an unset type surfaces as
            // this PropertyException rather than a NullPointerException.
            throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(new Object[]{SymbolProperties.TYPE.key}));
        }
        
        return this.type;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasType() throws DebugException
    {
        if (this.type == null)
        {
            return false;
        }
        
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void setType(ITypeSymbol typeSymbol) throws DebugException
    {
        this.type = typeSymbol;
    }

    /** {@inheritDoc} */
    @Override
    public ITypeSymbol getUnqualifiedType() throws DebugException
    {
        // Recurses through the chain, e.g. a qualifier wrapping a second qualifier wrapping a
        // derived type: the call passes to the second qualifier, then to the derived type, which
        // returns itself.
        return this.getType().getUnqualifiedType();
    }

    /** {@inheritDoc} */
    @Override
    public ITypeSymbol getUnderlyingType() throws DebugException
    {
        // Resolved the same way as the unqualified type, descending the chain to the first type
        // that answers for itself.
        return this.getType().getUnderlyingType();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConst() throws DebugException
    {
        // Reports the wrapped type's flag rather than one of its own, so the answer comes from
        // further down the chain.
        return this.getType().isConst();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isPacked() throws DebugException
    {
        return this.getType().isPacked();
    }

     /** {@inheritDoc} */
    @Override
    public boolean isRestrict() throws DebugException
    {
        return this.getType().isRestrict();
    }

     /** {@inheritDoc} */
    @Override
    public boolean isVolatile() throws DebugException
    {
        return this.getType().isVolatile();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isStructTypeSymbol() throws DebugException
    {
        // All kind checks from here to isSharedTypeSymbol answer as the wrapped type does, so a
        // qualified struct reports itself as a struct.
        return this.getType().isStructTypeSymbol();
    }

     /** {@inheritDoc} */
    @Override
    public boolean isClassTypeSymbol() throws DebugException
    {
        return this.getType().isClassTypeSymbol();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isUnionTypeSymbol() throws DebugException
    {
        return this.getType().isUnionTypeSymbol();
    }

     /** {@inheritDoc} */
    @Override
    public boolean isEnumerationTypeSymbol() throws DebugException
    {
        return this.getType().isEnumerationTypeSymbol();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isPointerTypeSymbol() throws DebugException
    {
        return this.getType().isPointerTypeSymbol();
    }

     /** {@inheritDoc} */
    @Override
    public boolean isReferenceTypeSymbol() throws DebugException
    {
        return this.getType().isReferenceTypeSymbol();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isPointerToMemberTypeSymbol() throws DebugException
    {
        return this.getType().isPointerToMemberTypeSymbol();
    }

     /** {@inheritDoc} */
    @Override
    public boolean isArrayTypeSymbol() throws DebugException
    {
        return this.getType().isArrayTypeSymbol();
    }

     /** {@inheritDoc} */
    @Override
    public boolean isStringTypeSymbol() throws DebugException
    {
        return this.getType().isStringTypeSymbol();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSetTypeSymbol() throws DebugException
    {
        return this.getType().isSetTypeSymbol();
    }

     /** {@inheritDoc} */
    @Override
    public boolean isFileTypeSymbol() throws DebugException
    {
        return this.getType().isFileTypeSymbol();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFunctionTypeSymbol() throws DebugException
    {
        return this.getType().isFunctionTypeSymbol();
    }

     /** {@inheritDoc} */
    @Override
    public boolean isSubrangeTypeSymbol() throws DebugException
    {
        return this.getType().isSubrangeTypeSymbol();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isSharedTypeSymbol() throws DebugException
    {
        return this.getType().isSharedTypeSymbol();
    }

    /** {@inheritDoc} */
    @Override
    public IQualifiedTypeSymbol asQualifiedTypeSymbol()
    {
        // The one type query answered by this symbol itself rather than by the wrapped type.
        return this;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean hasSizeInBits() throws DebugException
    {
        // Size questions pass through as well, so a qualified type has the same size as the type
        // it wraps.
        return this.getType().hasSizeInBits();
    }

    /** {@inheritDoc} */
    @Override
    public IExpressionValue getSizeInBits(ISymbolContext context) throws DebugException
    {
        // The context goes to the wrapped type unchanged, so any size that depends on it is
        // computed there.
        return this.getType().getSizeInBits(context);
    }
}
