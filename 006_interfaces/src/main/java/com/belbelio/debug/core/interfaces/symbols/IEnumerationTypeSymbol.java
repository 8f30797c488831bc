package com.belbelio.debug.core.interfaces.symbols;

/**
 * Enumeration properties as defined in IDerivedType
 * Optional properties as defined in IScope
 */
public interface IEnumerationTypeSymbol extends IDerivedTypeSymbol, IScopeSymbol 
{
}
