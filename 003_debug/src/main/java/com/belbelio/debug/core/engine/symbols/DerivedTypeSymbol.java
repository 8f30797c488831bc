/*
 * Serves as the abstract base for types built on another type. It stores the base type and an
 * optional container size at construction, and subclasses add the kind code.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IDerivedTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * A derived type is a type based on another type, optionally with its own
 * container size.
 */
public abstract class DerivedTypeSymbol extends TypeSymbol implements IDerivedTypeSymbol {

	DerivedTypeSymbol(IScopeSymbol parent, String name, ITypeSymbol baseType, IExpressionDescription size)
			throws DebugException {
		super(parent, name);

		if (baseType != null) {
			setType(baseType);
		}

		// Only the container size is set here; unlike BaseTypeSymbol, this argument does not also
		// set the value size.
		if (size != null) {
			setContainerSizeInBits(size);
		}
	}

	@Override
	public IDerivedTypeSymbol asDerivedTypeSymbol(){
		return this;
	}
}
