/*
 * Receives both symbols-loaded and symbols-unloaded events; one registration in DebugSession
 * covers both.
 */
package com.belbelio.debug.osext;

public interface ISymbolsListener {

  void symbolsLoaded( ISymbolsLoadedEvent event );

  void symbolsUnloaded( ISymbolsUnloadedEvent event );
}
