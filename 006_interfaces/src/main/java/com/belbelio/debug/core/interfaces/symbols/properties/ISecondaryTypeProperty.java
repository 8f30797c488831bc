package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * A property indicating that a secondary type reference is attached to the symbol.
 */
public interface ISecondaryTypeProperty 
{
	/**
	 * Test if property is defined.
	 * 
	 * @return <code>true</code> is the property is defined, <code>false</code> otherwise.
	 * @throws DebugException
	 */
	public boolean hasSecondaryType() throws DebugException;
	
	/**
	 * @return the secondary type if defined.
	 * @throws DebugException
	 */
	public ITypeSymbol getSecondaryType() throws DebugException;

	/**
	 * @param value  - The type to set.
	 * @throws DebugException
	 */
	public void setSecondaryType(ITypeSymbol value) throws DebugException;
}
