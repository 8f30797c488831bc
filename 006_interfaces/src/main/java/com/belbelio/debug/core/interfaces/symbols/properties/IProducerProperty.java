package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * The property indicates the producer of the unit it represents (usually a compiler or assembler).
 */
public interface IProducerProperty 
{
	/**
	 * Check that property is defined.
     * @return <code>true</code> if defined.
     * @throws DebugException
     */
	public boolean hasProducer() throws DebugException;
	
	/**
	 * @return the symbol producer if any. 
	 * @throws DebugException
	 */
	public String getProducer() throws DebugException;

	/**
	 * Set the producer.
	 * 
	 * @param value  - The producer value to set.
	 * @throws DebugException
	 */
	public void setProducer(String value) throws DebugException;
}
