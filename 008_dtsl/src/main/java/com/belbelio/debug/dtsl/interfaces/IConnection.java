package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds all the details a connection to hardware could
 * need. This includes RDDI information, device interface
 * information and the configuration used to into that information.
 * Provides functions to allow devices to call each other to pass 
 * around information.
 *
 */
public interface IConnection {
    String getConfigurationKey();

    /**
     * Most getters here share their names and types with IConfiguration.
     */
    IConfiguration getConfiguration();
    
    Map<String,ITraceCapture> getTraceCaptureInterfaces();
    Map<String,IStreamingTraceCapture> getStreamTraceCaptureInterfaces();

    Map<String,IDevice> getDeviceInterfaces();    
    
    Collection<IDevice> getDevices();
    
    List<IDeviceConnection> getManagedDeviceList();
    
    /**
    * @deprecated use {@link #getManagedDeviceList()}
    */
    @Deprecated
    Collection<IDeviceConnection> getManagedComponents();
    
    String getConnectionAddress();
    
    void connect() throws DTSLException;

    void disconnect();
    
    /**
     * Can signal failure either by returning false or by throwing DTSLException, so callers must
     * handle both.
     */
    boolean verify() throws DTSLException;
}
