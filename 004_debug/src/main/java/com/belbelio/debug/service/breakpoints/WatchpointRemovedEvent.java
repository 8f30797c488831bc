package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

/**
 * <p>
 * This event is sent when a watchpoint has been removed.
 * </p>
 */
public class WatchpointRemovedEvent extends AbstractEvent {

  private final Watchpoint watchpoint;

  /**
   * Package private; WatchpointRemovedEventObserver creates it after adapting the removed
   * breakpoint.
   */
  WatchpointRemovedEvent(IConnection connection, Watchpoint watchpoint) {
    super(connection);
    this.watchpoint = watchpoint;
  }

  /**
   * <p>Return the watchpoint that was removed.</p>
   * 
   * @return the watchpoint that has been removed.
   */
  public Watchpoint getWatchpoint() {
    return this.watchpoint;
  }
}
