package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.configurations.options.IOptionObserver;
import com.belbelio.debug.dtsl.configurations.options.Options;
import com.belbelio.debug.dtsl.rddi.IDebugObserver;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.IJTAG;
import com.belbelio.rddi.IRDDI;
import com.belbelio.rddi.IStreamingTrace;
import com.belbelio.rddi.ITrace;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Script host to DTSL intersection. This allows scripts to define devices,
 * groups (i.e. clusters).
 * 
 * 
 */
public interface IConfiguration 
{   	
    /**
     * IConnection has the same getter but no setter. The setter below is the only way these
     * interfaces change the key.
     */
    public String getConfigurationKey();
    public void setConfigurationKey(String key);
    
    /**
     * Return the name of the file that was used to create this configuration
     * 
     * NOTE: This function is only useful for configuration files. 
     *       It will return "null" when a Connection object is returned.
     * @return The name of the configuration/connection file
     * 
     */
    public String getScriptFile();
    
    /**
     * Return the name of the interface (connection type) for this configuration/connection
     * @return The name of the connection interface
     */
    public String getName();
    
    /**
     * Return any arguments that were used when creating this configuration/connection
     * @return The arguments used
     */
    public String[] getArgs();
    
    /**
     * Return the options that this configuration/connection has
     * will return null if no options are used
     * @return The options
     */
    public Options getOptions();

    /**
     * Return the name/values of all the options this configuration has.
     * @return The option name/value pairs
     */
    public Map<String,String> getOptionValues();

    /**
     * Set the value of an option by name
     * @param optionName The name of the option to change
     * @param optionValue What the option's value will be set to
     * @throws DTSLException 
     */
    public void setOptionValue(String optionName, String optionValue) throws DTSLException;

    /**
     * Set all the option name/values
     * @param options The new option list
     * 
     * If the Option name does not exist then the value set for that option is unused.
     * @throws DTSLException 
     */
    public void setOptionValues(Map<String, String> options) throws DTSLException;
    
    /**
     * Creates a new connection in the script. This will contain all the information
     * to setup RDDI interfaces and devices and it will be set connected to the actual hardware.
     * 
     * @return IConnection the newly created connection
     * 
     */
    public IConnection createConnection();

    /**
     * Used by other objects in the script to get the IDebug interface
     * to the hardware. IDebug should always valid
     * 
     * @return The specified RDDI debug interface for read-only use
     * @throws DTSLException Failed to connect RDDI device
     */
    public IDebug getDebug() throws DTSLException;

    /**
     * Used by other objects in the script to get the ITrace interface
     * to the hardware. The ITrace may not be valid at this point
     * and should only be used directly if it is.
     * 
     * @return The specified RDDI trace interface for read-only use, or NULL
     * @throws DTSLException Failed to connect RDDI device
     */
    public ITrace getTrace() throws DTSLException;

    /**
     * Used by other objects in the script to get the IStreamingTrace interface
     * to the hardware. The IStreamingTrace may not be valid at this point
     * and should only be used directly if it is.
     * 
     * @return The specified RDDI streaming trace interface for read-only use, or NULL
     * @throws DTSLException Failed to connect RDDI device
     */
    public IStreamingTrace getStreamingTrace() throws DTSLException;

    /**
     * Used by other objects in the script to get the IJTAG interface
     * to the hardware. The IJTAG interface may not be valid at this point
     * and should only be used directly if it is.
     * 
     * @return The JTAG interface for read-only use, or NULL
     * @throws DTSLException Failed to connect RDDI device
     */
    public IJTAG getJTAG() throws DTSLException;

    /**
     * 
     * @return The RDDI interface for custom commands 
     * @throws DTSLException Failed to connect RDDI device
     */
    public IRDDI getRDDI() throws DTSLException;

    /**
     * Add an RDDI Debug observer to observe all {@link IDebug} notifications.
     * @param observer The {@link IDebugObserver} to add
     * @throws DTSLException Failed to connect RDDI device
     */
    public void addDebugEventObserver(IDebugObserver observer) throws DTSLException;

    /**
     * Remove a previously added RDDI Debug observer. 
     * @param observer The {@link IDebugObserver} to remove 
     * @throws DTSLException 
     */
    public void removeDebugEventObserver(IDebugObserver observer) throws DTSLException;

    /**
     * Used by other objects in the script to get the ITraceCapture interfaces
     * to the hardware. The ITraceCapture interfaces may not be valid at this point
     * and should only be used directly if they are.
     * 
     * @return The trace interfaces for read-only use
     */
    public Map<String,ITraceCapture> getTraceCaptureInterfaces();

    /**
     * Streaming capture interfaces allows the trace data to be written to an arbitrary destination.
     * 
     * @return The streaming trace interfaces for read-only use
     */
    public Map<String,IStreamingTraceCapture> getStreamTraceCaptureInterfaces();
    
    /**
     * Convenience function for getting the trace capture interface for a given trace source.
     * 
     * @param source
     * @return the trace interface
     */
    public ITraceCapture getTraceCaptureForSource(ITraceSource source);

    /** 
     * Used by the other objects in the script to add buffered trace capture interfaces to this configuration
     * 
     * @param traceCapture - The trace extension you want to add
     * @throws DTSLException 
     */
    public void addTraceCaptureInterface(ITraceCapture traceCapture) throws DTSLException;

    /** 
     * Used by the other objects in the script to add streaming trace capture interfaces to this configuration
     * 
     * @param traceCapture - The streaming trace extension you want to add
     * @throws DTSLException 
     */
    public void addStreamTraceCaptureInterface(IStreamingTraceCapture traceCapture) throws DTSLException;

    /**
     * Used by other objects in the script to get all the device interfaces 
     * valid, and how the devices can be managed (in terms of hardware). 
     * Will still return interface but {@link #getManagedComponents()} will return null.
     * 
     * @return The devices that are in this configuration
     */
    public Map<String,IDevice> getDeviceInterfaces();

    /** 
     * Used by the other objects in the script to add devices to perform actions on the hardware to this configuration
     * 
     * @param device The device extension you want to add
     * @throws DTSLException Failed to connect the new device
     */
    public void addDeviceInterface(IDevice device) throws DTSLException;

    /**
     * Remove a device interface object from the configuration object
     * 
     * @param deviceName The name of the device to be removed
     */
    public void removeDeviceInterface(String deviceName);
    
    /** 
     * @return All the device interfaces that have been created.
     */
    public Collection<IDevice> getDevices();
    
    
    /**
     * Add a device to an internal list. This does not create the device.
     * 
     * @param device The device extension you want to add
     */
    public void addDevice(IDevice device);
    
    
    /** 
     * Convenience function for getting a trace source using it's name.
     * 
     * @param name
     * @return the trace source interface
     */    
    public ITraceSource getTraceSource(String name);
    
    /** 
     * @return All the trace sources that have been created.
     */
    public Collection<ITraceSource> getAllTraceSources();

    /** 
     * Convenience function for getting a trace source using it's parent device interface name.
     * 
     * @param devName
     * @return the trace source interface
     */    
    public ITraceSource getTraceSourceForDevice(String devName);

    /** 
     * Convenience function for getting a device interface using it's name.
     * 
     * @param name
     * @return the device interface
     */
    public IDevice getDeviceInterface(String name);
    
    /**
     * Convenience function for getting the parent device of a trace source.
     * 
     * @param traceSource
     * @return the name of the parent device
     */
    public String getDeviceForTraceSource(ITraceSource traceSource);    
    
    /** 
      * Add a trace source to this configuration.
      * 
      * @param tracesource
      */    
    public void addTraceSource(ITraceSource tracesource);
    
    /** 
      * Associate the trace source with a device
     * 
     * @param key the parent device or name of device
      * @param tracesource
      */
    public void addTraceAssociation(Object key, ITraceSource tracesource);
    
     /** 
     * Allow the script to set the list of devices that the manager should control when connecting/disconnecting.
     * Converts the list into IDeviceConnection interfaces.
     * 
     * @param devices list of names or device objects
     * @see #getManagedDeviceList()
     */
    public void setManagedDeviceList(List<?> devices);
    
    /** 
     * Allow the script to set the list of devices from which we should get IDevice connections that the manager
     * should control when connecting/disconnecting.
     * 
     * This function is Deprecated, use setManagedDeviceList() instead. This function
     * stays in the code for backward compatibility.
     *  
     * @param devices collection of names or device objects
     * @see #getManagedDeviceList()
     * 
     * @deprecated use {@link #setManagedDeviceList(List)}
     */
    @Deprecated
    public void setManagedDevices(Collection<?> devices);
    
    /** 
     * @return the list of {@link IDeviceConnection} interfaces that the device manager should control connect/disconnect on.
     * Will return null if the DTSL configuration script has not set it.
     */
    public List<IDeviceConnection> getManagedDeviceList();

    /** 
     * This function is Deprecated, use getManagedDeviceList() instead. This function
     * stays in the code for backward compatibility.
     * @return The set of components that the new Device
     * Manager should control in order to bring the hardware
     * into the connected state. This will also mirror the check
     * to see if the target is still connect. 
     * 
     * @see #getManagedDeviceList()
     * @see #getDeviceInterfaces()
     * 
     * @deprecated use {@link #getManagedDeviceList()}
     */
    @Deprecated
    public Collection<IDeviceConnection> getManagedComponents();
        
    /**
     * This function returns the address details used to make the connection.
     * Since the actual configuration/connection scripts are designed to build an agreement
     * on the RDDI connection details used by different connection types, we 
     * ask the actual script what the connection address is.
     * 
     * @return The connection address string used by the script
     */
    public String getConnectionAddress();
    
    
    /**
     * This function returns the RDDI info string which contains details about the server the connection
     * is using.
     * 
     * @return {@link IRDDI#getInfoString()}
     */
    public String getRDDIInfo();
    
    /** 
     * This function returns information that we can display to the user when something goes wrong
     * with the connection.
     * 
     * @return A string containing the information that we can use to do
     * fault finding. This string should not be parsed to get information
     */
    public String getConnectionInfo();

    /**
     * Connect the configuration/connection to the hardware
     * @throws DTSLException 
     */
    public void connect() throws DTSLException;

    /**
     * Disconnect the configuration/connection to the hardware
     */
    public void disconnect();

    /**
     * Is this connection connected?
     * @return True - it is connected, False - it is not
     */
    public boolean isConnected();
      
    /**
     * Let the connection know a new option value has been set by the user
     */
    public void optionValuesChanged();
    
    /**
     * When the configuration has completed it RDDI connection phase,
     * this function is called. The new device tree is at this point also passed
     * back to the configuration to be used during this phase. At this point in
     * the connection phase the target has only been halted. The configuration script
     * can run initial commands on the hardware at this point.
     * 
     * @throws DTSLException 
     */
    public void postRDDIConnect() throws DTSLException;
    
    /**
     * Implement this function if you want to do anything to the connection/configuration
     * before all the devices are connected.
     * 
     * @throws DTSLException 
     */
    public void postDebugConnect() throws DTSLException;
    
    /** 
     * When the configuration has completed it connection phase,
     * this function is called. Device code can now lookup devices
     * are setup any information they need. The configuration script
     * can run initial commands on the hardware at this point.
     * @throws DTSLException 
     */
    public void postConnect() throws DTSLException;
    
    /** 
     * When the configuration is beginning to disconnect,
     * this function is called. Normally any final commands on the HW
     * can be executed at this point if the HW is connected.
     */
    public void preDisconnect();
    
    /**
     * Returns void, unlike IConfigurationObserver.preDebugDisconnect, so it cannot pass a result
     * back to its caller.
     */
    public void preDebugDisconnect();
    
    /**
     * Called after the tracebuffer has been setup by the trace manager.
     * But before it's started.
     * @throws DTSLException 
     */
    public void preTraceStart(ITraceCapture traceBuffer) throws DTSLException;

    /** 
     * Called after the tracebuffer has been setup by trace start
     * and after it's started.
     * @throws DTSLException 
     */
    public void traceStart(ITraceCapture traceBuffer) throws DTSLException;
    
     /** 
     * Called after the trace has started but before any execution has begun.
     * @throws DTSLException 
     */
    public void postTraceStart(ITraceCapture traceBuffer) throws DTSLException;
    
    /** 
     * Called after the tracebuffer has been stopped by the trace manager
     * @throws DTSLException 
     */
    public void preTraceStop(ITraceCapture traceBuffer) throws DTSLException;

    /** 
     * Called after the trace buffer has been stopped by trace stop
     * but before disconnected by the trace manager
     * @throws DTSLException 
     */
    public void traceStop(ITraceCapture traceBuffer) throws DTSLException;
    
    /**
     * Run any commands that are necessary once the trace data is finished being captured.
     * @throws DTSLException 
     */
    public void postTraceStop(ITraceCapture traceBuffer) throws DTSLException;
    
    /**
     * Allow the script to specify a list of commands to run when the target is reset.
     * @param stage The current stage in the connect process
     * @throws DTSLException 
     * 
     */
    public void resetTarget(String stage, IDevice component) throws DTSLException;
    
    /** 
     * Pass a config item to the probe so that it can be processed. These config items are to do with the
     * physical connection of the probe. They specify how the probe should and debug methods it should use.
     * @throws DTSLException 
     */
    public void set3rdPartyProbeConfigItem(String item, String value) throws DTSLException;
    
    /** 
     * This function should verify that the configuration/connection is connected to the hardware.
     * 
     * @return The connection state of the configuration/connection
     * @throws DTSLException 
     */
    public boolean verify() throws DTSLException;
    
    /**
     * This function returns an interface describing attributes of any timestamp mapper a timestamping
     * trace source can register.
     * 
     * @return the timestamp info
     */
    public ITimestampInfo getTimestampInfo();
    
    // --------------------------------------------------------------------
    // Trace sync registration.
    // --------------------------------------------------------------------
    /**
     * Called by the synchronization observer when it is interested in receiving trace sync events. It
     * is up the observer whether to enumerate trace sources for traceSourceStarted events or report
     * them itself.
     * 
     * @param observer a class to report trace sync events registered by trace sources.
     */
    public void registerTraceSyncObserver(ITraceSyncObserver observer);
    
    /**
     * Called by the synchronization observer when it ceases to be on trace sync
     * events.
     * 
     * @param observer
     */
    public void unregisterTraceSyncObserver(ITraceSyncObserver observer);
    
    /** 
     * Called by trace-sources to report synchronization events. Reported to all registered observers.
     * 
     * @param event a trace synchronisation event.
     */
    public void reportTraceSyncEvent(ITraceSyncEvent event);
    
    /**
     * Called to report synchronization events to a specified list of observers.
     * 
     * @param observers
     */
    public void reportTraceSyncEvent(ITraceSyncEvent event, Collection<ITraceSyncObserver> observers);
    
    /**
     * Called to enumerate a list of registered observers for a configuration.
     * 
     * @return
     */
    public Collection<ITraceSyncObserver> enumerateTraceSyncObservers();
    
    /**
     * Register an options observer.
     * 
     * @param observer
     */
    public void registerOptionsObserver(IOptionObserver observer);
    
    /**
     * Unregister an options observer.
     * 
     * @param observer
     */
    public void unregisterOptionsObserver(IOptionObserver observer);
    
    /** 
     * @return The temporary directory for this configuration
     */
    public File getTemporaryDirectory(); 
    
    /**
     * Set the temporary directory for this configuration
     */
    public void setTemporaryDirectory(File tempDir);
    
	/**
	 * Sets the callback object this configuration can use pass configuration 
	 * related information to the next and previous configuration 
	 */
    void setConfigurationCallback(IConfigurationCallback configuration);
    
	/**
	 * Sets the interface to allow configurations to observe the device manager. This keeps
	 * the dependency of the device manager out of the configuration code.
	 */
    void setConfigurationObserver(IConfigurationObserver listener);

    /**
     * Registers a device connection for management by the connection. This allows the sub configurations
     * like Local and 3rd party probes to control device recovery.
     * 
     * By registering the previous pre-debug configuration it can control the recovery of it's devices.
     *  
     * @param connection
     */
    void addConnectedDevice(IDeviceConnection connection);
    
    /**
     * UnRegisters a device connection for management by the connection. This allows the sub configurations
     * like Local and 3rd party probes to control device recovery.
     *  
     * @param connection
     */
    void removeConnectedDevice(IDeviceConnection connection);
    
    /**
     * Configurations do not necessarily know when the target can be considered in a state to connect debug
     * or start tracing. They implement IConfigurationBroadcaster to receive events from the opposing mode
     * and then act on them. This is limited to simple mappings like memory access.
     * 
     * @param event
     */
    void registerEvent(String event);
    
    /**
     * Broadcast an event to all the listeners.
     * 
     * @param event - one of the values registered with #registerEvent(String)
     */
    void notifyEvent(String event);

}
