package com.belbelio.debug.osext;

/**
 * This exception is thrown when a debug session that is still connecting is accessed.
 */
public class DebugSessionNotReadyException extends DebugSessionException {

  public DebugSessionNotReadyException() {
    // No lower-level exception triggers this, so the cause is null.
    super(null);
  }
}
