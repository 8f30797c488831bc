/*
 * Turns each connection event into one info log line. observeEvent picks the running or stopped
 * wording from the event's running flag and fills it with the target name. getTargetName reads
 * that name from the event's connection. If that read throws a DebugException, the formatted
 * failure text is used instead, so the connection is still reported when its name cannot be read.
 */
package com.belbelio.debug.cli;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ConnectEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IMessage;

/**
 * The {@code ConnectEventObserver} logs connection messages.
 */
public class ConnectEventObserver implements IEventObserver<ConnectEvent> {
    
    /** Logger */
    private static final Log log = LogFactory.getLog(ConnectEventObserver.class);
    
    // Constructor
    
    /**
     * Constructs a new {@code ConnectEventObserver}.
     * 
     */
    public ConnectEventObserver() {
        super();
    }
    
    // Private
    
    /* Gets the target name */
    private String getTargetName(ConnectEvent event) {
        String name;
        
        // Test name
        try {
            // getName can throw DebugException; catching it here keeps a failed name lookup from
            // stopping the log line.
            name = event.getConnection().getName();
        }
        catch(DebugException exception) {
            // Report problem instead
            name = Messages.FAILED_TO_READ_TARGET_NAME.format().toString(); 
        }           
        
        return name;
    }
    
    // Implementation of IEventObserver<ConnectEvent>
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.events.IEventObserver#observeEvent(com.belbelio.debug.core.interfaces.events.Event)
     */
    @Override
    public void observeEvent(ConnectEvent event) {
        // Both branches assign the message, so exactly one of the two texts is formatted with the
        // target name below.
        IMessage message;

        // Report success
        if (event.isRunningTarget()) {
            message = Messages.CONNECTED_TO_RUNNING_TARGET;
        }
        else {
            message = Messages.CONNECTED_TO_STOPPED_TARGET;
        }
        
        // Print
        log.info(message.format(getTargetName(event)));
    }    

}
