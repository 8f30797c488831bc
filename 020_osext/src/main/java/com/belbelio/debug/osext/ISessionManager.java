/*
 * Lists all debug sessions, returns the current one, and registers listeners for session lifecycle
 * changes.
 */
package com.belbelio.debug.osext;

import java.util.Collection;

public interface ISessionManager {

  Collection<IDebugSession> getAllSessions();

  IDebugSession getCurrentSession();

  void addSessionListener( IDebugSessionListener listener  );

  void removeSessionListener( IDebugSessionListener listener );
}
