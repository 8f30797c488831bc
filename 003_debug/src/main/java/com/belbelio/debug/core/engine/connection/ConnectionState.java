package com.belbelio.debug.core.engine.connection;

/**
 * States reported by ConnectionStateController; that class does not restrict which transitions
 * happen.
 */
public enum ConnectionState
{
    /** The connection is disconnected. */
    DISCONNECTED,
    /** The connection is in the process of connection. */
    CONNECTING,
    /** The connection is connected. */
    CONNECTED
}
