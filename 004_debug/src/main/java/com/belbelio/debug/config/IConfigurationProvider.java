package com.belbelio.debug.config;

import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Provides configuration information required to create connections.
 */
public interface IConfigurationProvider
{
    /**
     * Add default connection properties.
     *
     * @param properties the current properties to use as a starting point
     * @throws DebugException when there is a ConfigDB error.
     */
    void addDefaultConnectionProperties(ConnectionProperties properties) throws DebugException;

    /**
     * Locate the named OS extension.
     *
     * @param name the name you wish to find.
     * @return found or null.
     * @throws DebugException when there is a ConfigDB error.
     */
    IOSExtension findOSExtension(String name) throws DebugException;
}
