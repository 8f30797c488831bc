package com.belbelio.debugger.control;

/*
 * Stand-in for the IDE-side connection controller, a host that this machine lacks: told when the
 * ConnectionManager gains, loses or changes its current connection.
 */
public interface IConnectionListener {

    void connectionCreated(ConnectionController controller);

    void connectionModified(ConnectionController controller);

    void connectionDisposed(ConnectionController controller);

    void currentConnectionChanged(ConnectionController previousController, ConnectionController nextController);
}
