/*
 * Marks a symbol as an image; it adds no methods to IDebugSymbol.
 */
package com.belbelio.debug.service.symbols;

public abstract interface IImageSymbol extends IDebugSymbol {
}
