/*
 * Clears the library list of an execution context when its target device disconnects, by passing
 * the event's context to the shared SharedLibraryControl.
 */
package com.belbelio.debug.os.linux.shared;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.TargetDeviceDisconnectedEvent;

/**
 * Event observer for target disconnect events, which requests a clearLibraries operation
 * for the disconnected execution context.
 */
public class SharedLibraryApplicationExitObserver implements IEventObserver<TargetDeviceDisconnectedEvent> {

    private final SharedLibraryControl libraryControl;

    public SharedLibraryApplicationExitObserver(final SharedLibraryControl libraryControl) {
        this.libraryControl = libraryControl;
    }

    @Override
    public void observeEvent(final TargetDeviceDisconnectedEvent event) {
        try {
            // A DebugException from clearing is swallowed, so a failure here never reaches the
            // event dispatcher.
            libraryControl.clearLibraries(event.getExecutionContext());
        } catch (DebugException e) {
            // ignore
        }
    }
}
