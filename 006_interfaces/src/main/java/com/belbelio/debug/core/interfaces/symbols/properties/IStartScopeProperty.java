package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A symbol property relating to the starting of a scope
 */
public interface IStartScopeProperty 
{

    /**
     * Checks if the property is defined.
     * 
     * @return true if defined
     * @throws DebugException
     */
    public boolean hasStartScope() throws DebugException;
    
	/**
	 * @return the start address of the scope
	 * @throws DebugException
	 */
	public IAddress getStartScope() throws DebugException;
	
	/**
	 * Set the start address for the scope.
	 * @param address  The start address for the scope.
	 * @throws DebugException
	 */
	public void setStartScope(IAddress address) throws DebugException;
}
