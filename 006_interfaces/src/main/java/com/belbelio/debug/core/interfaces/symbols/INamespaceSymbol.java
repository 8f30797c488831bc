/*
 * Namespace scope with a namespace extension property. It shares the imported-module listing
 * declared on function and compilation unit symbols.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.properties.INamespaceExtensionProperty;

import java.util.List;

public interface INamespaceSymbol extends IScopeSymbol, INamespaceExtensionProperty 
{    
    List<ISymbol> listImportedModuleSymbols() throws DebugException;
}
