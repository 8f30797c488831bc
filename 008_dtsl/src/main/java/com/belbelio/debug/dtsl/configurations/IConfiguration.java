package com.belbelio.debug.dtsl.configurations;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.IConnection;
import com.belbelio.debug.dtsl.IDebugObserver;
import com.belbelio.debug.dtsl.IDevice;
import com.belbelio.debug.dtsl.ITraceCapture;
import com.belbelio.debug.dtsl.ITraceSource;
import com.belbelio.debug.dtsl.ITraceSyncEvent;
import com.belbelio.debug.dtsl.ITraceSyncObserver;
import com.belbelio.debug.dtsl.components.IComponentConnection;
import com.belbelio.debug.dtsl.configurations.options.IOptionObserver;
import com.belbelio.debug.dtsl.configurations.options.Options;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.IJTAG;
import com.belbelio.rddi.ITrace;

import java.util.Collection;
import java.util.Map;

/**
 * Interface implemented by every DTSL configuration. Age Configuration classes
 * contain an instance of a class that implement the IModel model interface.
 * <p>
 * Unless otherwise stated, methods in this interface may only be called when
 * the target is connected;
 */
public interface IConfiguration
{
    /**
     * Return the suite that created this configuration.
     * 
     * @return the IConfigurationKey
     */
    String getConfigurationKey();

    /**
     * Set the suite that created this configuration.
     * 
     * @param key the configuration key
     */
    void setConfigurationKey(String key);
    
    /**
     * Returns the name of the DTSL configuration script file.
     * 
     * @return the name of the DTSL script file
     */
    String getScriptFile();

    /**
     * Returns the name of the configuration.
     * 
     * @return the name of the configuration
     */
    String getName();

    /**
     * Returns the command line arguments to the configuration, or an empty array
     * if there are none.
     * 
     * @return An array of strings containing the arguments.
     */
    String[] getArgs();

    /**
     * Returns the list of options that are specific to the configuration.
     * 
     * @return a reference to the configuration options
     */
    Options getOptions();

    /**
     * Returns the option values.
     * 
     * @return the option values
     */
    Map<String, String> getOptionValues();

    /**
     * Set the value of an option.
     * 
     * @param name The name of the option.
     * @param value The value to set to the option. Parsing of the value is left
     *            to the configuration.
     * @throws DTSLException if {@code name} is invalid; if {@code value} is
     *             invalid, or if there is an error reported by the configuration
     *             script when the new value is set
     */
    void setOptionValue(String name, String value) throws DTSLException;

    /**
     * Set the values of multiple options.
     * 
     * @param values map of option names to values.
     * @throws DTSLException if a OPTION is invalid; if a value is invalid, or
     *             if there is an error reported by the configuration script
     *             when the new values are being applied.
     */
    void setOptionValues(Map<String, String> values) throws DTSLException;

    /**
     * Create a connection that can be used to connect to the target.
     * <p>
     * The connection is not connected until {@link IConnection#connect(java.net.URI)}
     * is called. Use {@link #connect} to connect the Configuration directly
     * with the provided arguments.
     *
     * @return a new connection.
     * @see IConnection
     */
    IConnection createConnection();

    /**
     * <p>
     * Get the RDDI debug interface to the target system.
     * </p>
     *
     * @return a reference to the RDDI debug interface, or null if the back end does not
     * implement this functionality.
     */
    IDebug getDebug() throws DTSLException;

    /**
     * <p>
     * Get the RDDI trace interface to the target system.
     * </p>
     *
     * @return a reference to the RDDI trace interface, or null if the back end does not
     * implement this functionality.
     */
    ITrace getTrace() throws DTSLException;

    /**
     * <p>
     * Get the RDDI JTAG interface to the target system.
     * </p>
     *
     * @return a reference to the RDDI JTAG interface, or null if the back end does not
     * implement this functionality.
     */
    IJTAG getJTAG() throws DTSLException;

    /**
     * Add an observer for debug events.
     * 
     * @param observer an object that implements the {@link IDebugObserver}
     *            interface and needs to be notified of debug events for an
     *            interface to the target that has been connected.
     * @throws DTSLException if the {@code observer} is null
     */
    void addDebugEventObserver(IDebugObserver observer) throws DTSLException;
    
    /**
     * Removes the debug event observer.
     * 
     * @param observer the observer to be removed.
     * @throws DTSLException if the observer is null.
     */
    void removeDebugEventObserver(IDebugObserver observer) throws DTSLException;

    /**
     * Get the map of trace capture interfaces that have been registered.
     * 
     * @return a map from the trace capture's name to the trace capture object
     */
    Map<String, ITraceCapture> getTraceCaptureInterfaces();
    
    /**
     * Get the ITraceCapture for a specific source.
     * 
     * @param source the ITraceSource source
     * @return the ITraceCapture for the source
     */
    ITraceCapture getTraceCaptureForSource(ITraceSource source);

    /**
     * Add a trace capture interface.
     * 
     * @param tc trace capture object to be added
     * @throws DTSLException if arguments are invalid
     */
    void addTraceCaptureInterface(ITraceCapture tc)
            throws DTSLException;

    /**
     * Get the map of device interfaces registered.
     * 
     * @return a map from the device name to the {@link IDevice} object
     */
    Map<String, IDevice> getDeviceInterfaces();

    /**
     * Add a device to the configuration
     * 
     * @param device {@link IDevice} device interface to be added
     * @throws DTSLException if arguments are invalid
     */
    void addDeviceInterface(IDevice device) throws DTSLException;

    /**
     * Removes the named device from configuration.
     * 
     * @param name the name of the device
     */
     void removeDeviceInterface(String name);

    /**
     * Get the map of devices registered, these are declared in the configuration
     * and not added to a CoreScape model.
     * 
     * @return collection of {@link IDevice} objects
     */
    Collection<IDevice> getDevices();

    /**
     * Add a device to the configuration, these are declared in the configuration
     * and not added to a CoreScape model.
     * 
     * @param device the device to be added
     */
    void addDevice(IDevice device);

    /**
     * Get the trace source by name
     * 
     * @param name the name of the trace source
     * @return the trace source or null if not found
     */
    ITraceSource getTraceSource(String name);

    /**
     * Get all the trace sources
     * 
     * @return a collection of trace sources objects
     */
    Collection<ITraceSource> getAllTraceSources();
    
    /**
     * Get the trace source for a specific device (ie. device is associated with this trace source)
     * @param deviceName the name of the device that is a trace source
     * @return the trace source, null if the device does not have a trace source
     */
    ITraceSource getTraceSourceForDevice(String deviceName);

    /**
     * Add the trace source to configuration.
     * 
     * @param ts has added to the configuration
     */
    void addTraceSource(ITraceSource ts);
    
    /**
     * Add trace association
     * <p>
     * It associates a trace source to an owner i.e. core or device.
     * <p>
     * Owners may be removed from the CoreScape model, the association will be broken automatically without
     * having to notify DTSL.
     * <p>
     * If a trace source is removed then the owner is removed from binding to that associated trace source, binding
     * to a different ITraceSource will fail.
     *
     * @param owner of this trace source, if null then removes all associations for the trace source
     * @param ts association to be added
     */
    public void addTraceAssociation(Object owner, ITraceSource ts);
    
    /**
     * Get the components that have been added during the connection phase.
     * 
     * @return components that have been added during connection
     */
    Collection<IComponentConnection> getManagedComponents();

    /**
     * Returns the address of the connection (e.g. 'localhost:4242' or 'usb:0').
     * 
     * @return The address specified when the connection was established or null
     *         if no address has been set.
     */
    String getConnectionAddress();
    
    /**
     * Returns the RDDI connection info used to access the SoC from the RDDI server
     * @return a String containing the connection info
     */
    String getRDDIInfo();
    
    /**
     * Returns a text description of the connection for display to a user.
     * 
     * @return A text description of this connection for display to a user.
     */
    String getConnectionInfo();

    /**
     * Connect the configuration.
     * 
     * @throws DTSLException if an error occurred.
     * @see IConfiguration#getConnectionAddress()
     */
    void connect() throws DTSLException;

    /**
     * Disconnect the configuration.
     * 
     * Disconnect should never throw an exception.
     */
    void disconnect();

    /**
     * Has the configuration successfully been connected to a target?
     * 
     * @return true if connected, false otherwise.
     */
    boolean isConnected();
    
    /**
     * Option values have changed
     */
    void optionValuesChanged();

    // Methods which are called by the DTSL connection process.
    // These should not be called directly.

    /**
     * Run the postConnect method of the configuration script. This should
     * only be called as part of the connection or restart process.
     *
     * @throws DTSLException if an error occurred running the post-connect
     * method of the configuration script.
     */
    void postConnect() throws DTSLException;

    /**
     * Run the preDisconnect method of the configuration script. This should
     * only be called as part of the disconnection process.
     * <p>This method should never throw an exception.</p>
     */
    void preDisconnect();
    
    /**
     * Run the preTraceStart method of the configuration script.
     * 
     * @param tc the trace capture component
     * @throws DTSLException
     */
    void preTraceStart(ITraceCapture tc) throws DTSLException;

    /**
     * Calls traceStart on all the trace components by calling the traceStart
     * method on the tc
     * 
     * @param tc the trace capture component 
     * @throws DTSLException
     */
    void traceStart(ITraceCapture tc) throws DTSLException;

    /**
     * Run the postTraceStart method of the configuration script.
     * 
     * @param tc the trace capture component 
     * @throws DTSLException
     */
    void postTraceStart(ITraceCapture tc) throws DTSLException;

    /**
     * Run the preTraceStop method of the configuration script.
     * 
     * @param tc the trace capture component 
     * @throws DTSLException
     */
    void preTraceStop(ITraceCapture tc) throws DTSLException;
    
    /**
     * Calls traceStop on all components by calling the traceStop
     * method on the tc
     * 
     * @param tc the trace capture component 
     * @throws DTSLException
     */
    void traceStop(ITraceCapture tc) throws DTSLException;

    /**
     * Run the postTraceStop method of the configuration script.
     * 
     * @param tc the trace capture component
     * @throws DTSLException
     */
    void postTraceStop(ITraceCapture tc) throws DTSLException;

    /**
     * Run the verify method of the configuration script. This method is called as part of the connection process, before
     * the configuration script is connected. This method allows the configuration script to verify that the connection target was/is of the correct type
     * 
     * @return true if verify is supported and executed, false otherwise
     * @throws DTSLException
     */
    boolean verify() throws DTSLException;

    /**
     * Get Timestamp scheme information.
     * @return the timestamp scheme information.
     */
    ITimestampInfo getTimestampInfo();

    /**
     * Register a trace sync observer.
     * 
     * calls {@link ITraceSyncObserver#connected()} if configuration is already connected
     * 
     * @param observer ITraceSyncObserver
     */
    public void registerTraceSyncObserver(ITraceSyncObserver observer);

    /**
     * Unregister a trace sync observer.
     * 
     * @param observer ITraceSyncObserver
     */
    public void unregisterTraceSyncObserver(ITraceSyncObserver observer);
    
    /**
     * Report a event to trace sync observers
     * 
     * @param event ITraceSyncEvent
     */
    public void reportTraceSyncEvent(ITraceSyncEvent event);
    
    /**
     * Report a trace sync event to the given list of observers
     * @param event ITraceSyncEvent
     * @param observers collection of ITraceSyncObserver 
     */
    public void reportTraceSyncEvent(ITraceSyncEvent event, Collection<ITraceSyncObserver> observers);

    /**
     * Enumerate the trace sync observers currently registered.
     * 
     * @return collection of ITraceSyncObserver objects
     */
    public Collection<ITraceSyncObserver> enumerateTraceSyncObservers();
    
    /**
     * Register an options observer with the configuration
     * @param observer IOptionObserver
     */
    public void registerOptionsObserver(IOptionObserver observer);
    
    /**
     * Unregister an options observer with the configuration
     * @param observer IOptionObserver
     */
    public void unregisterOptionsObserver(IOptionObserver observer);
}
