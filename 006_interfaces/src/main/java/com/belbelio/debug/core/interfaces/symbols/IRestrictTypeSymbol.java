package com.belbelio.debug.core.interfaces.symbols;

/**
 * Restrict type properties as defined in IQualifiedType
 */
public interface IRestrictTypeSymbol extends IQualifiedTypeSymbol 
{
}
