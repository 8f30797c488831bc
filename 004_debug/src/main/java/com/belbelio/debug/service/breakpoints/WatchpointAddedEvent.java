/*
 * Event raised on a connection that carries a Watchpoint that has been added.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

public class WatchpointAddedEvent extends AbstractEvent {

    /**
     * The watchpoint that has been added.
     */
    private final Watchpoint watchpoint;
	
    /**
     * Package-private, so only code in this package can create the event.
     */
    WatchpointAddedEvent(IConnection connection, Watchpoint watchpoint) {
    	super(connection);
        this.watchpoint = watchpoint;
    }


    public Watchpoint getWatchpoint() {
    	return watchpoint;
    }

}
