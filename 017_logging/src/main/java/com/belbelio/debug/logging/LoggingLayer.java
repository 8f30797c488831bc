/*
 * Supplies the single ILayer used for messages of the logging subsystem, registered under the code
 * "LOG" with this package and created on first request.
 */
package com.belbelio.debug.logging;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * Defines a layer for messages generated in the logging subsystem
 */
public final class LoggingLayer
        extends AbstractLayer
{
    /**
     * Stays null until the first getInstance call.
     */
    private static ILayer instance = null;

    private LoggingLayer()
    {
        super("LOG", LoggingLayer.class.getPackage());
    }

    public static ILayer getInstance()
    {
        if (instance == null)
        {
            instance = new LoggingLayer();
        }
        return instance;
    }
}
