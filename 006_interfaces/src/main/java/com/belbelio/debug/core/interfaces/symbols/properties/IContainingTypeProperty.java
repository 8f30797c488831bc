package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * A property indicating that a member is declared as part of a specific composite type
 */
public interface IContainingTypeProperty 
{
	/**
	 * Check if there is a defined containing type.
	 * @return <code>true</code> if the property is defined
	 * @throws DebugException
	 */
	public boolean hasContainingType() throws DebugException;
	
	/**
	 * @return the containing type.
	 * @throws DebugException
	 */
	public ITypeSymbol getContainingType() throws DebugException;

	/**
	 * Set the containing type.
	 * 
	 * @param containingType  - The containing type.
	 * @throws DebugException
	 */
	public void setContainingType(ITypeSymbol containingType) throws DebugException;
}
