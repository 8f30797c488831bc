/*
 * Marker subtype of ISymbol, likewise declaring no methods of its own.
 */
package com.belbelio.debug.core.interfaces.symbols;

public interface ITemplateValueParameterSymbol extends ISymbol {

}
