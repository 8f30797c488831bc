package com.belbelio.debug.flashprogrammer;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConnection;

/**
 * Object that provides client services to the Flash Programmer library
 */
public interface IFlashClientServices {

    /**
     * Obtain a DTSL connection
     * @return the connection to the session
     * @throws DTSLException if the connection could not be obtained
     */
    IConnection getConnection() throws DTSLException;
}
