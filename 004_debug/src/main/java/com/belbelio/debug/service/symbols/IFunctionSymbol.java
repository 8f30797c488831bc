/*
 * A block symbol for a function, with breakpoint expression and external flag.
 */
package com.belbelio.debug.service.symbols;

public abstract interface IFunctionSymbol extends IBlockSymbol {
	
	public abstract String getBreakpointExpression ();

	public abstract boolean isExternal ();

}
