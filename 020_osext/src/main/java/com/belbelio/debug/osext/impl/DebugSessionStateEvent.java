/*
 * Session state event: the session goes to the SessionEvent base, and the new state is kept in a
 * final field.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.ISessionStateEvent;
import com.belbelio.debug.osext.SessionState;

class DebugSessionStateEvent extends SessionEvent implements ISessionStateEvent {

  private final SessionState state;

  DebugSessionStateEvent( final IDebugSession session, final SessionState state ) {
    super(session);
    this.state = state;
  }

  @Override
  public SessionState getNewState() {
    return state;
  }
}
