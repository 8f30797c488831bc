package com.belbelio.debug.interpreter.jython;

import com.belbelio.debug.core.interfaces.connection.IConnection;

/**
 * <p>This class holds a reference to an {@link IConnection}, which may be set after the holder is created.
 */
public class ConnectionHolder
{
    /**
     * Stays null until setConnection is called, and getConnection throws until then.
     */
    private IConnection connection = null;

    /**
     * @throws InternalJythonException if the connection has not yet been created
     * @return connection
     */
    public IConnection getConnection()
        throws InternalJythonException
    {
        checkValid();
        return connection;
    }

    private void checkValid()
        throws InternalJythonException
    {
        if (connection == null)
            throw new InternalJythonException(Messages.NO_CONNECTION_CREATED);
    }

    /**
     * @param connection the connection to set
     */
    public void setConnection(IConnection connection)
    {
        this.connection = connection;
    }
}
