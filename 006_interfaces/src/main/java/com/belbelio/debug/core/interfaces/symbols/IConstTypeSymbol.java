package com.belbelio.debug.core.interfaces.symbols;

/**
 * Const Type properties as defined in IQualifiedType
 */
public interface IConstTypeSymbol extends IQualifiedTypeSymbol 
{
}
