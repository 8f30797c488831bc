/*
 * Session event reporting the state the session has moved into.
 */
package com.belbelio.debug.osext;

public interface ISessionStateEvent extends ISessionEvent {

  SessionState getNewState();
}
