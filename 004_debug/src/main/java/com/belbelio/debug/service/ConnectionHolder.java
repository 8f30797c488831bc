/*
 * Wraps one non-null connection, fixed at construction, and answers whether a given connection is
 * that same one.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.connection.IConnection;

/**
 * An {@link IConnectionHolder} implementation which does not allow
 * recreating the connection it holds.
 */
public class ConnectionHolder implements IConnectionHolder {
    private final IConnection connection;

    public ConnectionHolder(final IConnection connection) {
        if (connection == null) {
            throw new NullPointerException("connection can't be null");
        }
        this.connection = connection;
    }

    @Override
    public boolean matches(final IConnection connection) {
        // Identity decides the match rather than equals, so an equal but distinct connection
        // object gives false, and so does null.
        if (this.connection == connection) {
            return true;
        }

        return false;
    }
}
