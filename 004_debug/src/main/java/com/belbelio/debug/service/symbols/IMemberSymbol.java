/*
 * A variable symbol subtype that declares no methods of its own.
 */
package com.belbelio.debug.service.symbols;

public abstract interface IMemberSymbol extends IVariableSymbol {
	
}
