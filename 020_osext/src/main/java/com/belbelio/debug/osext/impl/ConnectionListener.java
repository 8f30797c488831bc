/*
 * Bridges connection-controller events to an IDebugSessionListener, wrapping the controller in a
 * fresh DebugSession before forwarding it, so two events for one controller deliver distinct
 * session objects. Equality and hash code come only from the wrapped listener, so a wrapper built
 * later around the same listener compares equal to the first.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.osext.IDebugSessionListener;
import com.belbelio.debugger.control.ConnectionController;
import com.belbelio.debugger.control.IConnectionListener;

class ConnectionListener implements IConnectionListener {
  private final IDebugSessionListener listener;

  ConnectionListener( final IDebugSessionListener listener ) {
    if(listener == null){ throw new NullPointerException("listener can't be null");}
    this.listener = listener;
  }

  @Override
  public void connectionCreated( final ConnectionController controller ) {
    listener.sessionStarted(new DebugSession(controller));
  }

  /**
   * Modifications are not forwarded; IDebugSessionListener has no matching callback.
   */
  @Override
  public void connectionModified( final ConnectionController controller ) {
  }

  @Override
  public void connectionDisposed( final ConnectionController controller ) {
    listener.sessionDisposed(new DebugSession(controller));
  }

  @Override
  public void currentConnectionChanged( final ConnectionController previousController, final ConnectionController nextController ) {
    // Nothing is forwarded when the next controller is null, and the previous controller is never
    // used.
    if ( nextController != null ) {
      listener.currentSessionChanged(new DebugSession(nextController));
    }
  }

  @Override
  public int hashCode() {
    return listener.hashCode();
  }

  @Override
  public boolean equals( final Object obj ) {
    if ( obj instanceof ConnectionListener ) {
      final ConnectionListener cn = (ConnectionListener)obj;
      return cn.listener.equals(listener);
    }
    return false;
  }

}
