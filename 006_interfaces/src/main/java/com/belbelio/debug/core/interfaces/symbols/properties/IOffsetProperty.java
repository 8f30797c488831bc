package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.IExpressionDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

/**
 * A property about an offset in bits.
 */
public interface IOffsetProperty 
{
    /**
     * @return <code>true</code> if the offset property is defined, otherwise <code>false</code>.
     * @throws DebugException
     */
	boolean hasOffsetInBits() throws DebugException;

	/**
	 * Gets the offset from the beginning of the outer struct in bits.
	 * @param context  Symbol context.
	 * @return the offset property
	 * @throws DebugException
	 */
	IExpressionValue getOffsetInBits(ISymbolContext context) throws DebugException;

	/**
	 * Sets a property for the specific offset.
	 * @param value  The offset expression description.
	 * @throws DebugException
	 */
	void setOffsetInBits(IExpressionDescription value) throws DebugException;
}
