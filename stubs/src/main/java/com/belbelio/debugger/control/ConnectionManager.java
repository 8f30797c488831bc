package com.belbelio.debugger.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the IDE-side connection controller, a host that this machine lacks: the one list of
 * open connections, the current one, and the listeners told of their changes. The newest connection
 * becomes the current one.
 */
public class ConnectionManager {

    private static final ConnectionManager instance = new ConnectionManager();

    private final List<ConnectionController> connections = new CopyOnWriteArrayList<ConnectionController>();
    private final List<IConnectionListener> listeners = new CopyOnWriteArrayList<IConnectionListener>();
    private volatile ConnectionController currentConnection;

    public static ConnectionManager getInstance() {
        return instance;
    }

    public Collection<ConnectionController> getAllConnections() {
        return new ArrayList<ConnectionController>(connections);
    }

    public ConnectionController getCurrentConnection() {
        return currentConnection;
    }

    public void addConnectionListener(IConnectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the first listener equal to the given one.
     */
    public void removeConnectionListener(IConnectionListener listener) {
        listeners.remove(listener);
    }

    void addConnection(ConnectionController controller) {
        connections.add(controller);
        for (IConnectionListener listener : listeners) {
            listener.connectionCreated(controller);
        }
        setCurrentConnection(controller);
    }

    void removeConnection(ConnectionController controller) {
        connections.remove(controller);
        for (IConnectionListener listener : listeners) {
            listener.connectionDisposed(controller);
        }
        if (controller == currentConnection) {
            setCurrentConnection(connections.isEmpty() ? null : connections.get(connections.size() - 1));
        }
    }

    private void setCurrentConnection(ConnectionController controller) {
        ConnectionController previous = currentConnection;
        currentConnection = controller;
        for (IConnectionListener listener : listeners) {
            listener.currentConnectionChanged(previous, controller);
        }
    }
}
