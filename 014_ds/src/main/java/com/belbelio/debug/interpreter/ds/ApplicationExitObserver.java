/*
 * Updates the shared DSInternalState when a target device disconnects, so later code sees the
 * session as stopped.
 */
package com.belbelio.debug.interpreter.ds;

import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.TargetDeviceDisconnectedEvent;

public class ApplicationExitObserver implements IEventObserver<TargetDeviceDisconnectedEvent>
{
    private final DSInternalState dsInternalState; 
    
    public ApplicationExitObserver(DSInternalState dsInternalState)
    {
        this.dsInternalState = dsInternalState;
    }

    @Override
    public void observeEvent(TargetDeviceDisconnectedEvent event)
    {
        // Clears the last printed source, then marks the state as not running and finished; the
        // event's own fields are not read.
        dsInternalState.setLastPrintedSource(null);
        dsInternalState.setRunning(false);
        dsInternalState.setExecutionFinished(true);
    }
}
