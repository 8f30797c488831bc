package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.ITypeProperty;

/**
 * Optional properties: EHT_Type
 */
public interface IQualifiedTypeSymbol extends ITypeSymbol, ITypeProperty 
{
}
