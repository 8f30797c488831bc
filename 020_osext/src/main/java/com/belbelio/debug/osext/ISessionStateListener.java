/*
 * Callback invoked with session state events when a session's state changes.
 */
package com.belbelio.debug.osext;

public interface ISessionStateListener {
  void sessionStateChanged( ISessionStateEvent event );
}
