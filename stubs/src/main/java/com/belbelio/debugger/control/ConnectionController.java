package com.belbelio.debugger.control;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.logging.IConsole;
import com.belbelio.debug.service.DebugService;
import com.belbelio.debug.service.IDebugService;

import org.eclipse.debug.core.ILaunchConfiguration;

/*
 * Stand-in for the IDE-side connection controller, a host that this machine lacks: one debug
 * connection made for a launch configuration. It joins the ConnectionManager when created, gets its
 * debug service from the program's DebugService factory (or takes one the host made) and leaves the
 * manager when disposed.
 */
public class ConnectionController {

    private final ILaunchConfiguration launchConfiguration;
    private final ControllerState state = new ControllerState();
    private volatile IDebugService debugService;

    public ConnectionController(ILaunchConfiguration launchConfiguration) {
        this.launchConfiguration = launchConfiguration;
        ConnectionManager.getInstance().addConnection(this);
    }

    public ILaunchConfiguration getLaunchConfiguration() {
        return launchConfiguration;
    }

    public ControllerState getState() {
        return state;
    }

    /**
     * @return the debug service, or null before a connection is made and after it is disposed
     */
    public IDebugService getDebugService() {
        return debugService;
    }

    /**
     * Connects to the target described by the properties; on failure the controller is closed.
     */
    public void connect(ConnectionProperties props, String deviceFilter, IConsole console) throws DebugException {
        state.setState(ControllerState.State.CONNECTING);
        try {
            connect(DebugService.createDebugService(props, deviceFilter, console));
        } catch (DebugException e) {
            state.setState(ControllerState.State.CLOSED);
            throw e;
        }
    }

    /**
     * Takes a debug service that is already connected.
     */
    public void connect(IDebugService service) {
        debugService = service;
        state.setState(ControllerState.State.CONNECTED);
    }

    /**
     * Terminates the debug service, if any, and leaves the ConnectionManager.
     */
    public void dispose() throws DebugException {
        state.setState(ControllerState.State.DISCONNECTING);
        try {
            if (debugService != null) {
                debugService.terminate();
            }
        } finally {
            debugService = null;
            state.setState(ControllerState.State.CLOSED);
            ConnectionManager.getInstance().removeConnection(this);
        }
    }
}
