/*
 * Variable symbol subtype with no added members, told apart only by its type.
 */
package com.belbelio.debug.core.interfaces.symbols;

public interface ICurrentVmidSymbol extends IVariableSymbol
{    
}
