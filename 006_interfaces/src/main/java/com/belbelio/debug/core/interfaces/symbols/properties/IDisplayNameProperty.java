package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A property about a display name.
 */
public interface IDisplayNameProperty 
{
	/**
	 * Test if there is a name associated with a symbol.
	 * 
	 * @return <code>true</code> if a name is defined,<code>false</code> otherwise.
	 * @throws DebugException
	 */
	public boolean hasDisplayName() throws DebugException;

	/***
	 * @return the display name 
	 * @throws DebugException
	 */
	public String getDisplayName() throws DebugException;

	/**
	 * Set the display name.
	 * 
	 * @param displayName  - The display name to set.
	 * @throws DebugException
	 */
	public void setDisplayName(String displayName) throws DebugException;
}
