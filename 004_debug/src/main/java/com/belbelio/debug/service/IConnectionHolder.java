package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.connection.IConnection;

/**
 * Holds a connection to the target.
 */
public interface IConnectionHolder {

    /**
     * Returns true if the newConnection matches the connection held by this
     * Connection Holder.
     *
     * @param newConnection
     * @return true if the newConnection matches an existing connection
     */
    boolean matches(IConnection newConnection);

}
