package com.belbelio.debug.interpreter.ds;

import com.belbelio.debug.core.interfaces.connection.IConnection;

/**
 * Holds the current connection. getConnection throws NO_CONNECTION_CREATED until a non-null
 * connection is set, and again after setConnection(null).
 */
public class ConnectionHolder
{
    private IConnection connection = null;
    
    private void checkValid() throws DSException
    {
        if (connection == null) throw new DSException(Messages.NO_CONNECTION_CREATED);
    }
    
    /**
     * @return the connection if valid
     * @throws DSException if no connection
     */
    public IConnection getConnection() throws DSException
    {
        checkValid();
        return connection;
    }
    
    /**
     * Set the connection
     */
    public void setConnection(IConnection connection)
    {
        this.connection = connection;
    }
}
