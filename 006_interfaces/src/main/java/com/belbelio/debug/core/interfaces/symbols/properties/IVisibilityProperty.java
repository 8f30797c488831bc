package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Visibility;

/**
 * A property about visibility of a symbol.
 */
public interface IVisibilityProperty
{
	/**
	 * Test if the property is defined
	 * @return <code>true</code> if defined.
	 * @throws DebugException
	 */
	public boolean hasVisibility() throws DebugException;
	
	/**
	 * @return the visibility property
	 * @throws DebugException
	 */
	public Visibility getVisibility() throws DebugException;
	
	/**
	 * Sets the specified value.
	 * @param value  The value to set.
	 * @throws DebugException
	 */
	public void setVisibility(Visibility value) throws DebugException;
}
