/*
 * Symbol carrying an import property, with no methods beyond ISymbol and that property.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IImportProperty;

public interface IImportedModuleSymbol extends 
    ISymbol, IImportProperty 
{
}
