/*
 * Callback invoked with execution-context state events from a debug session.
 */
package com.belbelio.debug.osext;

public interface IExecutionContextStateListener {
  void executionContextStateChanged( IExecutionContextStateEvent event );
}
