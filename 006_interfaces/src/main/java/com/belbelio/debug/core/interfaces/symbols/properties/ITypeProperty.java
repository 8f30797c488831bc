package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * A property about a type.
 */
public interface ITypeProperty 
{
    /**
     * @return <code>true</code> if type is defined, <code>false</code> otherwise.
     * @throws DebugException
     */
	boolean hasType() throws DebugException;

	/**
	 * @return the symbol type
	 * @throws DebugException
	 */
	ITypeSymbol getType() throws DebugException;

	/**
	 * @param value  - The type symbol to set.
	 * @throws DebugException
	 */
	void setType(ITypeSymbol value) throws DebugException;
}
