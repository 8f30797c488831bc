package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

/**
 * <p>
 * This event is sent when a watchpoint has changed.
 * </p>
 */
public class WatchpointChangedEvent extends AbstractEvent {

  private final Watchpoint watchpoint;

  /**
   * Protected, so only this package and subclasses can create the event; the watchpoint is stored
   * as given.
   */
  protected WatchpointChangedEvent(IConnection connection, Watchpoint watchpoint) {
    super(connection);
    this.watchpoint = watchpoint;
  }

  public Watchpoint getWatchpoint() {
    return this.watchpoint;
  }
}
