/*
 * Scope symbol carrying an import property; it declares no methods of its own.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IImportProperty;

public interface IImportedDeclarationSymbol extends IScopeSymbol, IImportProperty
{
}
