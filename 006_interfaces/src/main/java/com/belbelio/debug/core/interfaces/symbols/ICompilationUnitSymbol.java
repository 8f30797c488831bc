/*
 * Compilation unit contract: an address-range scope that also carries compilation directory,
 * language and producer properties.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.properties.ICompilationDirectoryProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ILanguageProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IProducerProperty;

import java.util.List;

public interface ICompilationUnitSymbol extends 
    IAddressRangeScopeSymbol, 
    ICompilationDirectoryProperty, 
    ILanguageProperty, 
    IProducerProperty 
{
    /**
     * The same signature appears on function, lexical block and namespace symbols. Elements are
     * typed only as ISymbol.
     */
    List<ISymbol> listImportedModuleSymbols() throws DebugException;
}
