package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * Represents a property that refers to the location of a symbol in memory
 */
public interface ILocationProperty 
{
	/**
	 * Check if there is a location property.
	 * Note: {@link #hasLocation()} does not check if this dynamic property was assigned a non-null value, 
	 * only that it is defined. Use a dynamic property getter to determine the assigned value.
	 * @return <code>true</code> if a location property is defined,<code>false</code> otherwise.
	 * @throws DebugException
	 */
	public boolean hasLocation() throws DebugException;

	/**
	 * @param context  The symbol context in which the location is resolved.
	 * @param interpretation  The interpretation will be used to determine how to interpret the value. 
	 * @return  An interpreted result of an expression based on method parameter interpretation
	 * @throws DebugException
	 */
	public IExpressionValue getLocation(ISymbolContext context, ITypeSymbol interpretation) throws DebugException;

	/**
	 * Sets the value of the location property.
	 * @param value  A value to associate with.
	 * @throws DebugException
	 */
	public void setLocation(ILocationDescription value) throws DebugException;
}
