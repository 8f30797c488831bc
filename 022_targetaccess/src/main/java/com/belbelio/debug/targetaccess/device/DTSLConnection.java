/*
 * Wraps one DTSL IConnection as the root target connection. connect opens it through
 * DTSLConnectionParametersMapper and ConnectionManager, connects and verifies it, caches its
 * connection type, registers the inherited shutdown hook and then connects to the configuration
 * database. The wrapped connection field doubles as the connected flag, so every accessor that
 * checks isConnected depends on it. The device list and connection type are computed lazily once
 * per connection, and disconnect resets both and removes the shutdown hook. Configuration get and
 * set calls go through the configuration's debug interface and wrap DTSL and RDDI failures in
 * DebugException.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.ConnectionType;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.ConnectionManager;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.rddi.RDDIException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The target connection class. Wraps a DTSL connection and provides a default
 * connection implementation for target accesses.
 * 
 */
public class DTSLConnection extends AbstractRootConnection{

    /**
     * These are the connection property keys read by DTSLConnectionParametersMapper: this one maps
     * to configName, and the three below map to configScript, configArgs and optionsFile.
     */
    public static final PropertyKey<String> DTSL_CONFIGURATION = new PropertyKey<String>("dtsl_config"); //$NON-NLS-1$

    public static final PropertyKey<String> DTSL_CONFIGURATION_SCRIPT = new PropertyKey<String>("dtsl_config_script"); //$NON-NLS-1$

    public static final PropertyKey<List<String>> DTSL_CONFIGURATION_ARGS = new PropertyKey<List<String>>("dtsl_config_args"); //$NON-NLS-1$
    
    public static final PropertyKey<String> DTSL_CONFIGURATION_OPTIONS_FILE = new PropertyKey<String>("dtsl_config_options"); //$NON-NLS-1$

    /**
     * Non-null exactly while connected; isConnected tests only this field, and failed connects
     * reset it through abandonConnection.
     */
    private IConnection m_DTSLConnection;
    /**
     * Lazily built device wrappers, one per DTSL device interface; null until discoverDevices runs
     * and again after disconnect.
     */
    List<ITargetConnection> m_devices;
    /**
     * Cached result of getConnectionType; null means not yet evaluated, and disconnect resets it.
     */
    private ConnectionType m_ConnectionType;

    public void connect(ConnectionProperties properties) throws DebugException {
        // Rejects a second connect while the wrapped connection is set, so an open connection is
        // never overwritten.
        if (isConnected()) {
            throw new ConnectionException(Messages.ALREADY_CONNECTED.format(getName()));
        }
        try {
            m_DTSLConnection = createConnection(properties);
            m_DTSLConnection.connect();
        } catch (DTSLException e) {
            // Picks a label for the error message: ADDRESS if present, else CONFIGURATION, else
            // the literal <unknown>.
            String addr;
            if (properties.contains(ConnectionProperties.ADDRESS))
                addr = properties.getProperty(ConnectionProperties.ADDRESS);
            else if (properties.contains(ConnectionProperties.CONFIGURATION))
                addr = properties.getProperty(ConnectionProperties.CONFIGURATION);
            else
                addr = "<unknown>"; //$NON-NLS-1$
            
            // translate errors from DTSL
            abandonConnection();
            // abandonConnection runs first, so the field is already null and isConnected is false
            // when this error reaches the caller.
            throw new DebugException(Messages.PLATFORM_CONNECTION_FAILED.format(addr), e);
        }
        try {
            // A false result and a DTSLException both drop the connection; each message names the
            // CDB_PLATFORM_KEY property.
            if (!m_DTSLConnection.verify()) {
                abandonConnection();
                throw new DebugException(Messages.VERIFY_FAILED.format(properties
                    .getProperty(ConnectionProperties.CDB_PLATFORM_KEY)));
            }
        } catch (DTSLException e) {
            abandonConnection();
            throw new DebugException(Messages.VERIFY_ERROR.format(properties
                    .getProperty(ConnectionProperties.CDB_PLATFORM_KEY)), e);
        }

        // evaluate and cache the connection type now that we are connected.
        getConnectionType();

        // Registered only after connect and verify have succeeded; disconnect removes it again.
        Runtime.getRuntime().addShutdownHook(m_ShutdownHook);
        
        // connect to the configuration database
        connectToConfigDb(properties);

    }

    /**
     * Maps the properties to DTSL connection parameters and opens a connection, on which connect
     * then calls connect and verify.
     */
    IConnection createConnection(ConnectionProperties properties) throws DebugException, DTSLException {
        ConnectionManager.ConnectionParameters params = DTSLConnectionParametersMapper.getConnectionParameters(properties);
        IConnection connection = ConnectionManager.openConnection(params);
        return connection;
    }

    /**
     * Closes and drops a connection that failed to connect or verify.
     */
    private void abandonConnection() {
        // The field is cleared before disconnecting, so the object reads as not connected even if
        // disconnect throws. Any exception is logged at debug level and swallowed, so the caller's
        // original error is the one reported.
        IConnection connection = m_DTSLConnection;
        m_DTSLConnection = null;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                m_Log.debug("Failed to close connection: " + e); //$NON-NLS-1$
            }
        }
    }

    @Override
    public void disconnect() throws DebugException, TargetException {
        // Devices are disconnected first, while the DTSL connection they use is still set.
        disconnectDevices();
        if (m_DTSLConnection != null) {
            m_DTSLConnection.disconnect();
            m_DTSLConnection = null;
        }
        // Forces getConnectionType to evaluate again on the next connection.
        m_ConnectionType = null;

        if (m_devices != null) {
            m_devices.clear();
            m_devices = null;
        }
        // Runtime.removeShutdownHook returns false rather than failing when the hook was never
        // added.
        Runtime.getRuntime().removeShutdownHook(m_ShutdownHook);
      
        m_coreDefinition = null;

    }

    public String getName() throws DebugException {
        if (!isConnected()) {
            throw new ConnectionException(Messages.CONNECTION_NOT_CONNECTED);
        }
        return m_DTSLConnection.getConnectionAddress();
    }

    @Override
    public ConnectionType getConnectionType() throws ConnectionException {
        if (!isConnected()) {
            throw new ConnectionException(Messages.CONNECTION_NOT_CONNECTED);
        }
        // Evaluated once: UNKNOWN is stored before the configuration is inspected, so a null
        // configuration, null RDDI info or unrecognised string stays UNKNOWN until disconnect
        // clears the cache. For example, RDDI info RDDI_Debug_Coredump yields COREDUMP.
        if (m_ConnectionType == null) {
            m_ConnectionType = ConnectionType.UNKNOWN;
            IConfiguration config = m_DTSLConnection.getConfiguration();
            if (config != null) {
                String rddiInfo = config.getRDDIInfo();
                if (rddiInfo == null) {
                    m_Log.debug("Cannot determine connection type"); //$NON-NLS-1$
                } else if (rddiInfo.equals("RDDI_Debug_CADI")) { //$NON-NLS-1$
                    m_ConnectionType = ConnectionType.CADI;
                } else if (rddiInfo.equals("RDDI_Debug_Coredump")) { //$NON-NLS-1$
                    m_ConnectionType = ConnectionType.COREDUMP;
                } else if (rddiInfo.equals("RDDI_Debug_GDB")) { //$NON-NLS-1$
                    m_ConnectionType = ConnectionType.GDB;
                } else if (rddiInfo.equals("RDDI_Debug_RVI")) { //$NON-NLS-1$
                    m_ConnectionType = ConnectionType.RVI;
                } else {
                    m_Log.debug("Unknown connection type: " + rddiInfo); //$NON-NLS-1$
                }
            }
        }
        return m_ConnectionType;
    }

    @Override
    public String getConnectionInfo() throws ConnectionException {
        if (!isConnected()) {
            throw new ConnectionException(Messages.CONNECTION_NOT_CONNECTED);
        }
        return m_DTSLConnection.getConfiguration().getConnectionInfo();
    }
    
    /**
     * Get the DTSL configuration key for this connection
     * @return The configuration key, or null if not connected.
     */
    @Override
    public String getConfigurationKey() {
        // Unlike the other accessors, this does not throw when disconnected; it returns null
        // instead.
        String dtslConfigurationKey = null;
        if (m_DTSLConnection != null){
            dtslConfigurationKey = m_DTSLConnection.getConfigurationKey();
        }
        return dtslConfigurationKey;
    }

    @Override
    public boolean isConnected() {
        if (m_DTSLConnection != null) {
            return true;
        }
        return false;
    }

    public List<ITargetConnection> discoverDevices() throws DebugException {
        if (!isConnected()) {
            throw new ConnectionException(Messages.CONNECTION_NOT_CONNECTED);
        }
        // The list is built once per connection from the values of the DTSL device map, with each
        // device wrapped in a TargetDevice that refers back to this connection. Later calls return
        // the same list object rather than discovering devices again.
        if (m_devices == null) {
            m_devices = new ArrayList<ITargetConnection>();
            Collection<IDevice> devs = m_DTSLConnection.getDeviceInterfaces().values();
            for (IDevice device:devs) {
                m_devices.add(new TargetDevice(this, device));
            }
        }
        return m_devices;
    }

    @Override
    public String getConfig(IExecutionContext context, String name) throws DebugException {
        // Output buffer that the DTSL debug interface fills; 1000 is only its initial capacity.
        StringBuilder value = new StringBuilder(1000);

        try {
            m_DTSLConnection.getConfiguration().getDebug().getConfig(0, name, value);
        } catch (DTSLException e) {
            throw new DebugException(Messages.FAILED_GET_CONFIG.format(getName()), e);
        } catch (RDDIException e) {
            // RDDI exceptions are converted by NativeLayer.wrapRDDIException before being attached
            // as the cause, while DTSL exceptions are attached directly.
            throw new DebugException(Messages.FAILED_GET_CONFIG.format(getName()), NativeLayer.wrapRDDIException(e));
        }

        return value.toString();
    }

    @Override
    public void setConfig(IExecutionContext context, String name, String value) throws DebugException {

        try {
            // Uses the same error translation as getConfig, with the set-failure message.
            m_DTSLConnection.getConfiguration().getDebug().setConfig(0, name, value);
        } catch (DTSLException e) {
            throw new DebugException(Messages.FAILED_SET_CONFIG.format(getName()), e);
        } catch (RDDIException e) {
            throw new DebugException(Messages.FAILED_SET_CONFIG.format(getName()), NativeLayer.wrapRDDIException(e));
        }
    }

    @Override
    public IConnection getDTSLConnection() {
        // Returns null when not connected.
        return m_DTSLConnection;
    }

    @Override
    public IConfiguration getDTSLConfiguration() {
        return m_DTSLConnection.getConfiguration();
    }
   
}
