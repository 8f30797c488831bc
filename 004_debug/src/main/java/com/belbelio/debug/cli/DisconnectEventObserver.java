/*
 * Logs the outcome of a disconnection. A successful one gives an info line and a failed one a
 * warning, each worded by whether the target was running. On failure, the event's DebugException,
 * when present, is logged as an error before the warning. The target name comes from the event's
 * connection, with the formatted failure text used instead if reading it throws a DebugException.
 */
package com.belbelio.debug.cli;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.DisconnectEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 * The {@code DisconnectEventObserver} logs disconnection messages.
 */
public class DisconnectEventObserver implements IEventObserver<DisconnectEvent> {
    
    /** Logger */
    private static final Log log = LogFactory.getLog(DisconnectEventObserver.class);
    
    // Constructor
    
    /**
     * Constructs a new {@code DisconnectEventObserver}.
     * 
     */
    public DisconnectEventObserver() {
        super();
    }
    
    // Private
    
    /* Gets the target name */
    private String getTargetName(DisconnectEvent event) {
        String name;
        
        // Test name
        try {
            // getName can throw DebugException; it is caught so that a failed name read never
            // stops the outcome from being logged.
            name = event.getConnection().getName();
        }
        catch(DebugException exception) {
            // Report problem instead
            name = Messages.FAILED_TO_READ_TARGET_NAME.format().toString(); 
        }           
        
        return name;
    }
    
    // Implementation of IEventObserver<DisconnectEvent>
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.events.IEventObserver#observeEvent(com.belbelio.debug.core.interfaces.events.Event)
     */
    @Override
    public void observeEvent(DisconnectEvent event) {
        // Report success
        if (event.wasDisconnectionSuccessful()) {
            // The running flag only changes the wording; both branches log at info level with the
            // same target name.
            if (event.wasTargetRunning()) {
                log.info(Messages.SUCCESSFULLY_DISCONNECTED_FROM_RUNNING_TARGET.format(getTargetName(event)));
            }
            else {
                log.info(Messages.SUCCESSFULLY_DISCONNECTED_FROM_STOPPED_TARGET.format(getTargetName(event)));
            }
        }
        
        // Report failure
        else {
            // Print message when exception is available
            if (event.getDebugException() != null) {
                // The cause is logged ahead of the warning so it appears first; when no exception
                // is attached, only the warning is written.
                log.error(event.getDebugException());
            }
            
            // Print common message
            if (event.wasTargetRunning()) {
                log.warn(Messages.UNSUCCESSFULLY_DISCONNECTED_FROM_RUNNING_TARGET.format(getTargetName(event)));
            }
            else {
                log.warn(Messages.UNSUCCESSFULLY_DISCONNECTED_FROM_STOPPED_TARGET.format(getTargetName(event)));
            }
        }
    }    

}
