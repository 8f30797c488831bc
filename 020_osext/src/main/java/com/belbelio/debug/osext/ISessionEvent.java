/*
 * Common base of session events, giving the debug session each came from.
 */
package com.belbelio.debug.osext;

public interface ISessionEvent {
  IDebugSession getSession();
}
