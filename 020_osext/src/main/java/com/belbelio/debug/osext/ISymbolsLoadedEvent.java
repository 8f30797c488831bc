/*
 * Marker subtype of symbols image events for an image being loaded.
 */
package com.belbelio.debug.osext;

public interface ISymbolsLoadedEvent extends ISymbolsImageEvent {
}
