package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IAddressProperty;

/**
 * Optional properties: EHT_Address
 */
public interface IEntryPointSymbol extends ISymbol, IAddressProperty 
{
}
