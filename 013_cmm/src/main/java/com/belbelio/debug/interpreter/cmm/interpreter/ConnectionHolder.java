package com.belbelio.debug.interpreter.cmm.interpreter;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;

/**
 * A class to hold a connection object in the CMM environment.
 * This provides a central location to change the connection object.
 *
 * The class can also issue consistency checks that can't be implemented in
 * {@link IConnection} itself.
 *
 */
public class ConnectionHolder
{
  /** The actual connection */
  private IConnection connection = null;


  /**
   * Get the held connection.
   *
   * @return The IConnection object.
   * @throws CMMException if there isn't a connection set.
   */
  public IConnection getConnection() throws CMMException {
    // Every read goes through the check, so callers never receive null. They get a CMMException
    // instead, e.g. after terminate() clears the connection.
    checkValid();
    return this.connection;
  }

  /**
   * Checks that some kind of connection exists.
   *
   * @throws CMMException if no connection is created
   */
  private void checkValid() throws CMMException {
    if (connection == null) { throw new CMMException(Messages.NO_CONNECTION_CREATED); }
  }

  /**
   * Sets the connection. May be null.
   *
   * @param connection The new connection
   */
  public void setConnection(IConnection connection) {
    // Null is accepted; later getConnection() calls then throw until a new connection is set.
    this.connection = connection;
  }
}
