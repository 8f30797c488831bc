package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Inlined;

/**
 * A property about inlined compiler optimization.
 */
public interface IInlinedProperty 
{
	/**
	 * @return the value of that dynamic property.
	 * @throws DebugException
	 */
	public Inlined getInlined() throws DebugException;

	/**
	 * Set the property to the specified value.
	 * 
	 * @param value  - The property value to set.
	 * @throws DebugException
	 */
	public void setInlined(Inlined value) throws DebugException;

	/**
	 * Check if there is a defined inlined dynamic property for this symbol.
	 * 
	 * @return <code>true</code> if the property is defined.
	 * @throws DebugException
	 */
	public boolean hasInlined() throws DebugException;
}
