package com.belbelio.debug.osext;

/**
 * Each event may carry a freshly created session object, so comparing sessions by identity across
 * events is unreliable.
 */
public interface IDebugSessionListener {
  /**
   * Fired when a debug session has been started.
   *
   * @param session The session that has been started.
   */
  void sessionStarted( IDebugSession session );

  /**
   * Fired when a debug session has been disposed.
   *
   * @param session The session that has been disposed.
   */
  void sessionDisposed( IDebugSession session );

  /**
   * Fired when the current session has changed.
   *
   * @param newSession The debug session that is now the current session.
   */
  void currentSessionChanged( IDebugSession newSession );
}
