/*
 * A debug symbol that can report the image it belongs to.
 */
package com.belbelio.debug.service.symbols;

public abstract interface IScopeSymbol extends IDebugSymbol {
	
	public abstract IImageSymbol getImage ();
	
}
