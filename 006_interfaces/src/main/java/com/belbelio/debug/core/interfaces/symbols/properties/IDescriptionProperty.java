package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;

/**
 * A property describing/documenting an element in some text.
 */
public interface IDescriptionProperty
{
	/**
	 * Check if a description is defined.
	 * 
	 * @return <code>true</code> if the property is defined.
	 * @throws DebugException
	 */
	public boolean hasDescription() throws DebugException;

	/**
	 * @return descriptive text
	 * @throws DebugException
	 */
	public IFormattedMessage getDescription() throws DebugException;

	/**
	 * Set description text.
	 * 
	 * @param message  Description
	 * @throws DebugException 
	 */
	public void setDescription(IFormattedMessage message) throws DebugException;
}
