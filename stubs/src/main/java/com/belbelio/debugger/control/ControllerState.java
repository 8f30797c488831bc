package com.belbelio.debugger.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the IDE-side connection controller, a host that this machine lacks: the state of one
 * ConnectionController and the listeners told of its changes.
 */
public class ControllerState {

    public enum State {
        CONNECTING, CONNECTED, DISCONNECTING, CLOSED
    }

    private final List<IControllerStateChangeListener> listeners = new CopyOnWriteArrayList<IControllerStateChangeListener>();
    private volatile State state = State.CLOSED;

    public State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
        for (IControllerStateChangeListener listener : listeners) {
            listener.controllerStateChanged(this);
        }
    }

    public void addControllerStateChangeListener(IControllerStateChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the first listener equal to the given one.
     */
    public void removeControllerStateChangeListener(IControllerStateChangeListener listener) {
        listeners.remove(listener);
    }
}
