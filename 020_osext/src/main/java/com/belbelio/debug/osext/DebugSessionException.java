/*
 * Checked exception that wraps a lower-level cause raised by session operations.
 */
package com.belbelio.debug.osext;

public class DebugSessionException extends Exception {

  public DebugSessionException( final Throwable cause ) {
    super(cause);
  }
}
