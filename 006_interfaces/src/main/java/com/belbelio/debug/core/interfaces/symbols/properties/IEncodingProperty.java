package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;

/**
 * Indicates how the variant data is used to interpret the underlying value.
 */
public interface IEncodingProperty
{
    /**
     * Returns a {@link Encoding} value.
     * 
     * @return a {@link Encoding} value.
     * @throws DebugException
     */
	public Encoding getEncoding() throws DebugException;
	
	/**
	 * Sets an {@link Encoding} value for this symbol.
	 *  
	 * @param value  - The {@link Encoding} value to set.
	 * @throws DebugException
	 */
	public void setEncoding(Encoding value) throws DebugException;

	/**
	 * @return true if the property is defined.
	 * @throws DebugException
	 */
	public boolean hasEncoding() throws DebugException;
}
