package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A property indicating whether a symbol is externally visible.
 */
public interface IExternalProperty 
{
    /**
     * Check if the external property is defined.
     * 
     * @return <code>true</code> if defined.
     * @throws DebugException
     */
	public boolean hasExternal() throws DebugException;

	/**
	 * @return the external property value
	 * @throws DebugException
	 */
	public boolean getExternal() throws DebugException;

	/**
	 * Set a property external.
	 * 
	 * @param isExternal  - The external value to set.
	 * @throws DebugException
	 */
	public void setExternal(boolean isExternal) throws DebugException;
}
