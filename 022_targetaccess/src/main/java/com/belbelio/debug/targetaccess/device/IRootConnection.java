package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.configdatabase.interfaces.IActivity;
import com.belbelio.debug.configdatabase.interfaces.IConfigDatabase;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IFeatures;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionType;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.connection.IConfig;
import com.belbelio.debug.core.interfaces.target.connection.IRootTargetConnection;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;

/**
 * Specialization of {@link IRootTargetConnection} that aggregates the device connections.
 * 
 */
public interface IRootConnection extends IRootTargetConnection, IConfig {

    /**
     * Keys under which the configuration database, platform and activity objects are passed in
     * connection properties.
     */
    public static final PropertyKey<IConfigDatabase> CDB_DEBUG_DATABASE_OBJECT = new PropertyKey<IConfigDatabase>("cdbDebugDatabaseObject"); //$NON-NLS-1$
    public static final PropertyKey<IPlatform> CDB_DEBUG_PLATFORM_OBJECT = new PropertyKey<IPlatform>("cdbDebugPlatformObject"); //$NON-NLS-1$
    public static final PropertyKey<IActivity> CDB_DEBUG_ACTIVITY_OBJECT = new PropertyKey<IActivity>("cdbDebugActivityObject"); //$NON-NLS-1$
    
    public ICoreDefinition getCoreDefinition();
    
    /**
     * Register a sub-connection attached to this target connection.
     * 
     * @param deviceId the device ID used to identify the sub-connection's target
     * @param subconn the sub-connection object
     */
    void registerTargetConnection(int deviceId, TargetDevice subconn);
    
    /**
     * Unregister a sub-connection attached to this target connection.
     * 
     * @param deviceId the device ID used to identify the sub-connection's target
     */
    void unregisterTargetConnection(int deviceId);
    
    /**
     * DTSLConnection throws ConnectionException here when not connected, and caches the type after
     * its first evaluation.
     */
    public ConnectionType getConnectionType() throws ConnectionException;
    
    public String getConnectionInfo() throws ConnectionException;
    
    public IFlashProgrammer getFlashProgrammer(IFlashClient flashClient) throws DebugException;
    
    /**
     * DTSLConnection returns null here when not connected instead of throwing.
     */
    public String getConfigurationKey() throws ConnectionException;
    
    /**
     * @return features for this connection
     * @throws ConnectionException
     */
    public IFeatures getFeatures() throws ConnectionException;
    
    /**
     * Obtain the wrapped DTSL connection for internal access to DTSL.
     * 
     * @return the DTSL connection.
     */
    IConnection getDTSLConnection();
    
    /**
     * Obtain the wrapped DTSL configuration for internal access to DTSL.
     * 
     * @return the DTSL configuration.
     */
    IConfiguration getDTSLConfiguration();
}
