/*
 * Lifecycle states of a debug session, mapped from controller states by DebugSession.
 */
package com.belbelio.debug.osext;

public enum SessionState {
  CONNECTING,
  CONNECTED,
  DISCONNECTING,
  DISCONNECTED
}
