package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IParameterSymbol;

/**
 * Object pointer of a member.
 */
public interface IObjectPointerProperty 
{
    /**
     * Check if there is a defined object pointer.
     * @return <code>true</code> if the property is defined.
     * @throws DebugException
     */
	public boolean hasObjectPointer() throws DebugException;

	/**
	 * @return the object pointer
	 * @throws DebugException
	 */
	public IParameterSymbol getObjectPointer() throws DebugException;

	/**
	 * Set an object pointer.
	 * 
	 * @param objectPointer  - The object pointer to set.
	 * @throws DebugException
	 */
	public void setObjectPointer(IParameterSymbol objectPointer) throws DebugException;
}
