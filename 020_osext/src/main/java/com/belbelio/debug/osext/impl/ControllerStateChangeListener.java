/*
 * Forwards controller state changes to an ISessionStateListener as DebugSessionStateEvents,
 * translating the state through DebugSession.adaptSessionState. Equality ignores the session and
 * compares only the listener, so DebugSession.removeSessionStateListener can pass a fresh wrapper
 * that matches the one it added.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.ISessionStateListener;
import com.belbelio.debugger.control.ControllerState;
import com.belbelio.debugger.control.IControllerStateChangeListener;

class ControllerStateChangeListener implements IControllerStateChangeListener {

  private final IDebugSession session;
  private final ISessionStateListener listener;

  ControllerStateChangeListener( final IDebugSession session, final ISessionStateListener listener ) {
    this.session = session;
    this.listener = listener;
  }

  @Override
  public void controllerStateChanged( final ControllerState state ) {
    listener.sessionStateChanged(new DebugSessionStateEvent(session,DebugSession.adaptSessionState(state)));
  }

  /**
   * Hash code agrees with equals: both depend only on the wrapped listener.
   */
  @Override
  public int hashCode() {
    return listener.hashCode();
  }

  @Override
  public boolean equals( final Object obj ) {
    if ( obj instanceof ControllerStateChangeListener ) {
      final ControllerStateChangeListener cscl = (ControllerStateChangeListener)obj;
      return cscl.listener.equals(listener);
    }
    return false;
  }
}
