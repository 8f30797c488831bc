package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * Class which represents a type symbol
 */
public abstract class TypeSymbol extends Symbol implements ITypeSymbol {
    /**
     * This is the base for type symbols. Each default below describes a plain, unqualified type,
     * and subclasses that add a qualifier override the matching method.
     */
    public TypeSymbol(final IScopeSymbol parent, final String name) throws DebugException {
        super(parent, name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#asTypeSymbol()
     */
    @Override
    public ITypeSymbol asTypeSymbol() {
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ISymbol#isTypeSymbol()
     */
    @Override
    public boolean isTypeSymbol() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ITypeSymbol#getUnqualifiedType()
     */
    @Override
    public ITypeSymbol getUnqualifiedType() throws DebugException {
        // A plain type is its own unqualified type, so unwrapping stops here.
        return this;
    }

    /**
     * By default, a type symbol is not explicitly volatile
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ITypeSymbol#isVolatile()
     */
    @Override
    public boolean isVolatile() throws DebugException {
        // Returns false here; VolatileTypeSymbol returns true.
        return false;
    }

    /**
     * By default, a type symbol is not explicitly constant
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ITypeSymbol#isConst()
     */
    @Override
    public boolean isConst() throws DebugException {
        return false;
    }

    /**
     * By default, a type symbol is not explicitly restricted
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ITypeSymbol#isRestrict()
     */
    @Override
    public boolean isRestrict() throws DebugException {
        return false;
    }

    /**
     * By default, a type symbol is not packed
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ITypeSymbol#isPacked()
     */
    @Override
    public boolean isPacked() throws DebugException {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belbelio.debug.core.interfaces.symbols.ITypeSymbol#getUnderlyingType()
     */
    @Override
    public ITypeSymbol getUnderlyingType() throws DebugException {
        // A plain type is its own underlying type, so callers following a chain of qualified types
        // or typedefs stop here.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.core.interfaces.symbols.ITypeSymbol#isAggregate()
     */
    @Override
    public boolean isAggregate() throws DebugException {
        // Returns false unless a subclass overrides it.
        return false;
    }
}
