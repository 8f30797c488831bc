/*
 * Marker subtype of ISymbol that declares no methods of its own.
 */
package com.belbelio.debug.core.interfaces.symbols;

public interface ITemplateTypeParameterSymbol extends ISymbol {

}
