/*
 * Models a reference type symbol read from debug information, adding one optional property, the
 * container size in bits, on top of what the derived-type base class provides. The size is stored
 * as an expression description and is evaluated only when a caller asks for it with a symbol
 * context. The generic property methods (getProperty, setProperty, contains, removeProperty,
 * getPropertyKeys) handle the container-size key themselves and pass any other key to the
 * superclass, so the symbol serves as its own property map. A null field means the property is
 * unset.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.symbols;

import com.belbelio.debug.core.engine.symbols.AbstractDerivedTypeSymbol;
import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.IReferenceTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;
import com.belbelio.debug.core.interfaces.target.TargetException;

import java.util.List;

public class DwarfReferenceTypeSymbol extends AbstractDerivedTypeSymbol implements IReferenceTypeSymbol {

    /**
     * Null means unset: hasContainerSizeInBits tests exactly this, and removeProperty or a null
     * setter argument returns it to that state.
     */
    private IExpressionDescription containerSizeInBits;

    DwarfReferenceTypeSymbol(IScopeSymbol parent) throws DebugException {
        super(parent);

        this.containerSizeInBits = null;
    }

    @Override
    public int getKind() throws SymbolException {
        return SymbolKinds.REFERENCE_TYPE;
    }

    @Override
    public <T> T getProperty(SymbolPropertyKey<T> key) throws DebugException {
        // Keys are compared by reference with ==, so only the shared SymbolProperties constant is
        // recognised here.
        if (key == SymbolProperties.CONTAINER_SIZE_IN_BITS) {
            if (hasContainerSizeInBits() == true) {
                return (T) this.containerSizeInBits;
            } else {
                // An unset size raises PropertyException naming the key rather than returning
                // null, so callers should check contains or hasContainerSizeInBits first.
                throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(new Object[]{SymbolProperties.CONTAINER_SIZE_IN_BITS.key}));
            }
        } else {
            return super.getProperty(key);
        }
    }

    @Override
    public List<SymbolPropertyKey<?>> getPropertyKeys() {
        List<SymbolPropertyKey<?>> propertyKeys;

        // The key is appended to the list the superclass returns, and only when the size is set,
        // so the list agrees with what contains reports.
        propertyKeys = super.getPropertyKeys();

        // If the check throws, the superclass keys are still returned, just without the size key.
        try {
            if (hasContainerSizeInBits() == true) {
                propertyKeys.add(SymbolProperties.CONTAINER_SIZE_IN_BITS);
            }
        } catch (DebugException debugException) {
            // This should never happen.
        }
        return propertyKeys;
    }

    @Override
    public <T> void setProperty(SymbolPropertyKey<T> key, T value) throws DebugException, PropertyException {
        if (key == SymbolProperties.CONTAINER_SIZE_IN_BITS) {
            // The cast fails with ClassCastException for a value of another type; a null value
            // leaves the property unset.
            setContainerSizeInBits((IExpressionDescription) value);
        } else {
            super.setProperty(key, value);
        }
    }

    @Override
    public ISymbolProperties getProperties() throws DebugException {
        return this;
    }

    @Override
    public <T> boolean contains(SymbolPropertyKey<T> key) throws DebugException, PropertyException {
        if (key == SymbolProperties.CONTAINER_SIZE_IN_BITS) {
            return hasContainerSizeInBits();
        }
        return super.contains(key);
    }

    @Override
    public <T> void removeProperty(SymbolPropertyKey<T> key) throws DebugException, PropertyException {
        if (key == SymbolProperties.CONTAINER_SIZE_IN_BITS) {
            this.containerSizeInBits = null;
        } else {
            super.removeProperty(key);
        }
    }

    @Override
    public IExpressionValue getContainerSizeInBits(ISymbolContext context) throws TargetException, DebugException {
        if (hasContainerSizeInBits() == true) {
            // The expression is evaluated against the given context on every call; no result is
            // cached.
            return this.containerSizeInBits.evaluate(context);
        } else {
            throw new PropertyException(Messages.PROPERTY_HASNT_BEEN_SET.format(new Object[]{SymbolProperties.CONTAINER_SIZE_IN_BITS.key}));
        }
    }

    @Override
    public boolean hasContainerSizeInBits() throws DebugException {
        if (this.containerSizeInBits != null) {
            return true;
        }
        return false;
    }

    @Override
    public void setContainerSizeInBits(IExpressionDescription size) throws DebugException {
        this.containerSizeInBits = size;
    }

    @Override
    public IReferenceTypeSymbol asReferenceTypeSymbol() {
        return this;
    }

    @Override
    public boolean isReferenceTypeSymbol() {
        return true;
    }
}
