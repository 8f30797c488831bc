/*
 * Marker subtype of symbols image events for an image being unloaded.
 */
package com.belbelio.debug.osext;

public interface ISymbolsUnloadedEvent extends ISymbolsImageEvent {
}
