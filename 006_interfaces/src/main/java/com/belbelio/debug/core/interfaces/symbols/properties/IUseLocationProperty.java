package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

/**
 * A property about the use location of a symbol.
 */
public interface  IUseLocationProperty 
{
	/**
	 * Check if there is a use location property.
	 * Note: {@link #hasUseLocation()} does not check if this dynamic property was assigned a non-null value, 
	 * only that it is defined. Use a dynamic property getter to determine the assigned value.
	 * @return <code>true</code> if a property is defined,<code>false</code> otherwise.
	 * @throws DebugException
	 */
	public boolean hasUseLocation() throws DebugException;

	/**
     * @param context  Symbol context.
     * @param baseTypeValue  Value of the base type.
	 * @param index  Index value.
	 * @return the use location property
	 * @throws DebugException
	 */
	public IExpressionValue getUseLocation(ISymbolContext context, IExpressionValue baseTypeValue, IExpressionValue index) throws DebugException;
}
