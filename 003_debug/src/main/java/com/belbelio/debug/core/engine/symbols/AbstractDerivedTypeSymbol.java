/*
 * A base for derived type symbols that adds one property, the TYPE key, stored in a single field.
 * That field is reachable both through getType, setType and hasType and through the generic
 * property calls, which handle TYPE themselves and pass every other key to the superclass. An
 * unqualified or underlying type request returns the symbol itself rather than the type it holds.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IDerivedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;

import java.util.List;

/**
 * This class implements some common functionality for all IDerivedTypeSymbol implementations, and as such cannot 
 * be used directly.
 */
public abstract class AbstractDerivedTypeSymbol extends AbstractTypeSymbol implements IDerivedTypeSymbol
{
    /**
     * Null means the TYPE property is unset; hasType, getType, size and getPropertyKeys all test
     * it for null.
     */
    private ITypeSymbol type = null;

    /**
     * Constructor.
     * 
     * @param parent the parent symbol
     * @throws DebugException if the symbol cannot be created.
     */
    public AbstractDerivedTypeSymbol(IScopeSymbol parent) throws DebugException
    {
        // No address ranges are passed to the superclass.
        super(parent, null);
    }
    
    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(SymbolPropertyKey<T> key) throws DebugException
    {
        // Identity comparison: only the shared SymbolProperties.TYPE constant matches, not an
        // equal key object.
        if (key == SymbolProperties.TYPE)
        {
            // Throws PropertyException when no type is set rather than returning null.
            return (T) this.getType();
        }
        return super.getProperty(key);
    }
    
    /** {@inheritDoc} */
    @Override
    public List<SymbolPropertyKey<?>> getPropertyKeys()
    {
        List<SymbolPropertyKey<?>> keys = super.getPropertyKeys();
        
        // hasType only tests a field and does not throw here; the catch exists because it declares
        // DebugException.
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
            // A value that is not an ITypeSymbol throws ClassCastException; null clears the type.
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
           // Same effect as setType(null); afterwards contains(TYPE) is false.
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
            // The message names the TYPE key so the caller can tell which property was missing.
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

    @Override
    public ITypeSymbol getUnqualifiedType() throws DebugException
    {
        // A derived type is its own unqualified and underlying type; resolution stops here rather
        // than descending into the held type.
        return this;
    }

    @Override
    public ITypeSymbol getUnderlyingType() throws DebugException
    {
        return this;
    }

    @Override
    public IDerivedTypeSymbol asDerivedTypeSymbol()
    {
        return this;
    }
}
