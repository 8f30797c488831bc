package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.IMemberLocationDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

/**
 * A property about location from base.
 */
public interface  IMemberLocationProperty 
{
	/**
	 * Check if there is a member location property.
	 * Note: {@link #hasMemberLocation()} does not check if this dynamic property was assigned a non-null value, 
	 * only that it is defined. Use a dynamic property getter to determine the assigned value.
	 * @return <code>true</code> if a member location property is defined,<code>false</code> otherwise.
	 * @throws DebugException
	 */
	public boolean hasMemberLocation() throws DebugException;

	/**
     * @param context  Symbol context.
     * @param baseTypeValue  Value of a containing type.
	 * @return an interpreted result of an expression
	 * @throws DebugException
	 */
	public IExpressionValue getMemberLocation(ISymbolContext context, IExpressionValue baseTypeValue) throws DebugException;

	/**
     * @param value  Memory location descriptor value.
     * @throws DebugException
	 */
	public void setMemberLocation(IMemberLocationDescription value) throws DebugException;
}
