package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

/**
 * A property about a frame base.
 */
public interface  IFrameBaseProperty 
{
    /**
     * Test the existence of a frame base definition.
     * 
     * @return <code>true</code> if the property exists,<code>false</code> otherwise.
     * @throws DebugException
     */
	boolean hasFrameBase() throws DebugException;

	/**
	 * @param context  Symbol context.
	 * @param interpretation  Result type.
	 * @return the frame base
	 * @throws DebugException
	 */
	IExpressionValue getFrameBase(ISymbolContext context, ITypeSymbol interpretation) throws DebugException;

	/**
	 * @param value  The frame base location description.
	 * @throws DebugException
	 */
	void setFrameBase(ILocationDescription value) throws DebugException;
}
