package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * String constant property indicating that the symbol refers to a string constant.
 */
public interface IStringLiteralProperty 
{
	/**
	 * @return {@code true} if the symbol refers to a string constant.
	 * @throws DebugException
	 */
	public boolean isStringLiteral() throws DebugException;
}
