/*
 * Session event carrying the symbols image it concerns.
 */
package com.belbelio.debug.osext;

public interface ISymbolsImageEvent extends ISessionEvent {

  ISymbolsImage getImage();
}
