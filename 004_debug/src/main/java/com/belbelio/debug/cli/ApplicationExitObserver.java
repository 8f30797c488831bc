package com.belbelio.debug.cli;

import com.belbelio.debug.core.interfaces.events.ApplicationExitValueEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 * The {@code ApplicationExitObserver} logs a program
 * exit message.
 */
public class ApplicationExitObserver implements IEventObserver<ApplicationExitValueEvent> {
    
    /** Logger */
    private static final Log log = LogFactory.getLog(ApplicationExitObserver.class);
    
    // Constructor
    
    /**
     * Constructs a new {@code ApplicationExitObserver}.
     * 
     */
    public ApplicationExitObserver() {
        // The observer holds no state, so one instance can serve every exit event. observeEvent
        // logs the fixed exit message and does not read the event, so every exit reads the same in
        // the log.
        super();
    }
    
    // Implementation of IEventObserver<ApplicationExitValueEvent>
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.events.IEventObserver#observeEvent(com.belbelio.debug.core.interfaces.events.Event)
     */
    @Override
    public void observeEvent(ApplicationExitValueEvent event) {
        // Report program exit
        log.info(Messages.PROGRAM_EXIT);
    }
    
}
