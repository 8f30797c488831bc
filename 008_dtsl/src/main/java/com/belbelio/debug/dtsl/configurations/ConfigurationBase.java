/*
 * Holds the state of one target configuration (options, devices, trace sources and trace capture
 * interfaces) and drives its connect and disconnect sequence through the root connection.
 * connect() is reference counted: the first call runs postRDDIConnect, the root connect,
 * postDebugConnect, connectManagedDevices and postConnect in that order. The disconnect() that
 * brings the count back to zero runs closeConnection, which unwinds the same steps in reverse.
 * Option values pass through each IOption, are recorded in a map and are queued as change events,
 * which notifyOptionObservers delivers and then discards. An optional configuration observer can
 * skip the default work of most phases by returning false, and a secure debug session may be
 * opened during setup and is always ended on close.
 */
package com.belbelio.debug.dtsl.configurations;

import com.belbelio.debug.dtsl.ConnectionManager;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.FirmwareVersionException;
import com.belbelio.debug.dtsl.components.Device;
import com.belbelio.debug.dtsl.components.SysControlRegisterWrapper;
import com.belbelio.debug.dtsl.configurations.options.IOption;
import com.belbelio.debug.dtsl.configurations.options.IOptionChangeEvent;
import com.belbelio.debug.dtsl.configurations.options.IOptionObserver;
import com.belbelio.debug.dtsl.configurations.options.OptionChangeEvent;
import com.belbelio.debug.dtsl.configurations.options.Options;
import com.belbelio.debug.dtsl.impl.ConfigurationConnection;
import com.belbelio.debug.dtsl.impl.IRootConnection;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IConfigurationCallback;
import com.belbelio.debug.dtsl.interfaces.IConfigurationObserver;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IDeviceConnection;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITimestampInfo;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceDevice;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceSyncEvent;
import com.belbelio.debug.dtsl.interfaces.ITraceSyncObserver;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.debug.dtsl.rddi.IDebugObserver;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.securedebugmanager.SDMCallbacks;
import com.belbelio.debug.securedebugmanager.SecureDebugManager;
import com.belbelio.debug.securedebugmanager.SecureDebugManagerLoadException;
import com.belbelio.debug.securedebugmanager.SecureDebugManagerNative;
import com.belbelio.ini.IniFile;
import com.belbelio.ini.IniFileParser;
import com.belbelio.pce.componentDB.impl.DeviceInfoNames;
import com.belbelio.pce.manager.StringBasedPlatformManager;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.IJTAG;
import com.belbelio.rddi.IRDDI;
import com.belbelio.rddi.IStreamingTrace;
import com.belbelio.rddi.ITrace;
import com.belbelio.rddi.RDDI;
import com.belbelio.rddi.RDDIException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.python.core.PyException;

/**
 * Most phase methods here are empty or only consult the configuration observer, so extending
 * classes add the platform work by overriding them. The reference count, option recording and
 * trace bookkeeping stay in this class.
 */
public abstract class ConfigurationBase implements IConfiguration
{
    private final static Log s_Log = LogFactory.getLog(ConfigurationBase.class);

    private String m_ConfigurationKey = null;
    private String m_ScriptFile = null;
    private String m_ConfigName = null;
    /**
     * Holds a private copy of the script arguments; setConfigurationInformation clones on the way
     * in and getArgs clones on the way out, so no caller can change it.
     */
    private String[] m_ConfigArgs = null;
    private Options m_Options = Options.emptyOptions();
    /**
     * Stays null until the first option value is actually recorded; getOptionValues returns an
     * empty map until then.
     */
    private Map<String,String> m_OptionsValues = null;
    /**
     * Cache of device names indexed by device number minus one. It is sized once from the device
     * count and filled lazily by getDeviceName, and it is never resized afterwards.
     */
    private String[] m_DeviceNames = null;

    /**
     * Filled only by openAltRDDI and reset to empty when the connection closes; the getAlt methods
     * return null while it is empty.
     */
    Optional<IRDDI> m_altRDDI = Optional.empty();

    private IRootConnection m_Root;
    /**
     * Number of connect() calls not yet matched by disconnect(). Only the transition from zero
     * runs the connect phases, and only the return to zero closes the connection.
     */
    private int m_ActiveConnections = 0;
    /**
     * Devices registered through addDevice, kept in insertion order without duplicates.
     * getDeviceInterface searches this list, not the named map filled by discoverDevices.
     */
    private List<IDevice> m_Devices = new ArrayList<>();

    protected List<IDeviceConnection> m_ManagedDevices = new ArrayList<>();      // list of all devices of the chips in the platform

    //
    //  The devices which are currently connected
    //
    private Set<IDeviceConnection> m_ConnectedDevices = new LinkedHashSet<>();

    //
    //  The trace sources for the system (excluding DWT data trace sources)
    //
    protected Map<String, ITraceSource> m_TraceSources = new LinkedHashMap<>();

    //
    // The trace sources associated with devices
    //
    private Map<Object, ITraceSource> m_DeviceTraceSources = new LinkedHashMap<>();

    //
    //  The trace capture interfaces for the system
    //
    protected Map<String,ITraceCapture> m_TraceInterfaces = new LinkedHashMap<>();

    //
    //  The streaming trace capture interfaces for the system
    //
    protected Map<String,IStreamingTraceCapture> m_StreamTraceInterfaces = new LinkedHashMap<>();

    //
    //  The devices for the system
    //
    private Map<String, IDevice> m_DeviceInterfaces = new LinkedHashMap<>();

    //
    //  Trace synchronization observers - notified on trace sync events
    //
    private Set<ITraceSyncObserver> m_syncObservers = Collections.emptySet( );

    //
    //  Traces configuration option observers - notified on option change events
    //
    private Set<IOptionObserver> m_optionObservers = null;
    /**
     * Option changes waiting to be sent to option observers, in the order they were first queued;
     * notifyOptionObservers empties it.
     */
    private Map<IOption, String> m_pendingOptionChangeEvents = null;

    //
    //  Callback to allow the system to be accessed
    //
    private IConfigurationCallback m_configurationCallback = null;

    /**
     * When set, most phase methods ask it first, and a false return makes that phase skip its
     * default processing.
     */
    private IConfigurationObserver m_configurationObserver = null;

    private File m_temporaryDirectory = null;

    /**
     * Event names announced through registerEvent. Only "breakpoints-set" is acted on, and only
     * for deferring the secure debug boot resume.
     */
    private ArrayList<String> m_registeredEvents = new ArrayList<>();


    /**
     * True once secure debug initialisation has succeeded, so closeConnection knows to end the
     * session.
     */
    private boolean mSecureDebugSession = false;
    /**
     * Set when the boot resume after secure debug initialisation must wait for the
     * "breakpoints-set" event; cleared once the resume has been sent or the session has ended.
     */
    private boolean mSecureDebugResumeBootRequired = false;


    //
    //  The timestamp information
    //
    ITimestampInfo timestamps = null;

    //==========================================================================

    public ConfigurationBase(IRootConnection root)
    {
        // Only stores the root connection. Every debug, trace and JTAG accessor below, and each
        // connect and disconnect, goes through it.
        m_Root = root;
    }

    /**
     * Opens a second RDDI instance from the given library path. Any failure is logged as a warning
     * and not thrown, so callers must be ready for the getAlt methods to return null.
     */
    public void openAltRDDI(final String platformRDDIPath, final String driverName, final String driverConfig) throws DTSLException, RDDIException
    {
        try {
            // The library path is wrapped as the only entry of the search path array, and the
            // driver name picks the driver inside it.
            m_altRDDI = Optional.of(RDDI.open(new File[] { new File(platformRDDIPath) }, driverName));
            if (driverConfig != null) {
                // The driver config file is resolved relative to the library path; for example
                // path "/p" and config "c.ini" give "/p" + separator + "c.ini". If this step fails
                // after open succeeded, the alternative RDDI stays set.
                m_altRDDI.get().getConfigInfo().openFile( new StringBuilder(platformRDDIPath)
                                                                  .append(File.separator).append(driverConfig).toString());
            }
        } catch (Exception ex) {
            s_Log.warn(Messages.FAILED_TO_LOAD_STREAMING_TRACE_LIB.format(driverName), ex);
        }
    }

    //==========================================================================
    // Configuration Properties
    //==========================================================================

    @Override
    public String getConfigurationKey()
    {
        return m_ConfigurationKey;
    }

    @Override
    public void setConfigurationKey(String configurationKey)
    {
        m_ConfigurationKey = configurationKey;
    }

    /**
     * Each of the three values replaces its previous one. A null argument array is kept as null
     * rather than turned into an empty array.
     */
    public void setConfigurationInformation(String scriptFile, String configName, String[] args)
    {
        m_ScriptFile = scriptFile;
        m_ConfigName = configName;
        m_ConfigArgs = (args != null) ? (args.clone()) : null;
    }

    //==========================================================================
    // Configuration Script
    //==========================================================================

    @Override
    public String getScriptFile()
    {
        return m_ScriptFile;
    }

    //==========================================================================
    // Configuration Name
    //==========================================================================

    @Override
    public String getName()
    {
        return m_ConfigName;
    }

    //==========================================================================
    // Configuration Arguments
    //==========================================================================

    @Override
    public String[] getArgs()
    {
        // Returns a fresh copy, so changes made by the caller never reach the stored arguments.
        return (m_ConfigArgs != null) ? m_ConfigArgs.clone() : null;
    }

    //==========================================================================
    // Configuration Options
    //==========================================================================

    public void setOptions(Options options)
    {
        m_Options = options;
    }

    public Options getOptions()
    {
        return m_Options;
    }

    /**
     * Sends every default through setOptionValues, so defaults go through the same change checks,
     * recording and observer notification as values set by a user.
     */
    public void applyOptionDefaultValues() throws DTSLException
    {
        // set the options to their default values

        Map<String,String> defaultValues = m_Options.getDefaultValues();

        setOptionValues(defaultValues);
    }

    /**
     * Returns the internal map itself, not a copy, so the caller sees later changes. An empty
     * immutable map stands in while nothing has been recorded yet.
     */
    @Override
    public synchronized Map<String,String> getOptionValues()
    {
        if (m_OptionsValues != null) {
            return m_OptionsValues;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Decides whether a value is applied to the option and returns true only when it was.
     * Immutable options are never applied. While connected, with values already recorded, a
     * non-dynamic option is never applied and a dynamic one only when the value differs. For
     * example, a dynamic option holding "on" that is set to "on" again returns false. When not
     * connected, every mutable option is applied even if its value is unchanged.
     */
    private boolean setOptionValue(IOption opt, String k, String v) throws DTSLException
    {
        boolean changed = true;

        // we never record values for non-mutable options
        if (!opt.isMutable()) {
            return false;
        }

        // if the option is non-dynamic, or if it is dynamic but the value has not changed, we don't notify/record the change
        if ((m_ActiveConnections > 0) && (m_OptionsValues != null)) {
            // The previous value may be null when this key has never been recorded; v.equals(null)
            // is then false, so a dynamic option is still applied.
            String existingValue = m_OptionsValues.get(k);
            // if the value has not changed, don't do anything!
            // even if the option is non-dynamic, calling it with an unchanged value won't affect anything.
            if (!opt.isDynamic() || v.equals(existingValue)) {
                changed = false;
            }
        }

        if (changed) {
            // Applying the value may throw DTSLException; that propagates before anything is
            // recorded or queued.
            opt.setValue(v, this);
        }

        return changed;
    }

    /**
     * Keys that match no known option are ignored without an error. Recording, queuing the event,
     * the optionValuesChanged hook and observer notification happen only when the inner check
     * reports a change.
     */
    public synchronized void setOptionValue(String k, String v) throws DTSLException
    {
        Options options = getOptions();

        IOption opt = options.getOption(k);
        if (opt != null) {
            if (setOptionValue(opt, k, v)) {
                if (m_OptionsValues == null) {
                    m_OptionsValues = new HashMap<>();
                }
                m_OptionsValues.put(k, v);

                // The event is queued before optionValuesChanged runs and before observers are
                // told, so both see the new value already recorded in the map.
                addOptionChangeEvent(opt, v);
                optionValuesChanged();
                notifyOptionObservers();
            }
        }

        return;
    }

    /**
     * Applies a batch of values. Each changed value is queued as its own event, but the map
     * update, the hook call and the observer notification happen once for the whole batch. If an
     * option throws midway, the values already applied to options are not recorded in the map.
     */
    public synchronized void setOptionValues(Map<String,String> newValues) throws DTSLException
    {
        Options options = getOptions();
        // Collects only the accepted changes, so rejected or unknown keys never reach the recorded
        // map.
        Map<String,String> newOptions = new HashMap<>();

        for (Map.Entry<String,String> e : newValues.entrySet()) {
            // we only record values for known options
            IOption opt = options.getOption(e.getKey());
            if (opt != null) {
                if (setOptionValue(opt, e.getKey(), e.getValue()))
                {
                    // we have a changed value: record it and queue a change event
                    newOptions.put(e.getKey(), e.getValue());
                    addOptionChangeEvent(opt, e.getValue());
                }
            }
        }

        // When nothing changed, neither the hook nor the observers are called.
        if (!newOptions.isEmpty()) {
            if (m_OptionsValues == null) {
                this.m_OptionsValues  = new HashMap<>();
            }

            m_OptionsValues.putAll(newOptions);

            optionValuesChanged();
            notifyOptionObservers();
        }
    }

    /**
     * Creates the queue on first use. Putting an option that is already queued replaces its value
     * but keeps its original position, so observers see only the latest value for each option.
     */
    private void addOptionChangeEvent(IOption opt, String v)
    {
        if (m_pendingOptionChangeEvents == null) {
            m_pendingOptionChangeEvents = new LinkedHashMap<>();
        }

        m_pendingOptionChangeEvents.put(opt, v);
    }

    //==========================================================================
    // RDDI Access
    //==========================================================================

    @Override
    public IConnection createConnection() {
        // Each call returns a new ConfigurationConnection that wraps this configuration.
        return new ConfigurationConnection(this);
    }

    //
    // interface IDebug
    //

    @Override
    public IDebug getDebug() throws DTSLException
    {
        // The RDDI accessors from here on delegate straight to the root connection and add no
        // caching of their own.
        return m_Root.getDebug();
    }

    //
    // interface ITrace
    //

    @Override
    public ITrace getTrace() throws DTSLException
    {
        return m_Root.getTrace();
    }

    public IStreamingTrace getStreamingTrace() throws DTSLException
    {
        return m_Root.getStreamingTrace();
    }

    //
    // interface IJTAG
    //

    public IJTAG getJTAG() throws DTSLException
    {
        return m_Root.getJTAG();
    }

    //
    // interface IRDDI
    //

    @Override
    public IRDDI getRDDI() throws DTSLException
    {
        return m_Root.getRDDI();
    }

    //==========================================================================
    // Device Support
    //==========================================================================

    private int prepareDeviceNames() throws DTSLException, RDDIException
    {
        // The count is read only on the first call. Later calls return the length of the cached
        // array even if the target now reports a different count.
        if (m_DeviceNames == null) {
            int numDevs = m_Root.getDebug().getDeviceCount();
            m_DeviceNames = new String[numDevs];
        }

        return m_DeviceNames.length;
    }

    /**
     * Device numbers are 1-based, so device i is cached at index i - 1. A name is fetched once per
     * device and then reused.
     */
    private String getDeviceName(int i) throws DTSLException, RDDIException {
        if (m_DeviceNames[i - 1] == null) {
            StringBuilder name = new StringBuilder(256);
            m_Root.getDebug().getDeviceDetails(i, name, null);
            m_DeviceNames[i - 1] = name.toString();
        }

        return m_DeviceNames[i - 1];
    }

    /**
     * Scans device numbers startPos through the count, inclusive, and returns the first exact name
     * match. Passing the previous result plus one finds the next device with the same name. No
     * match, or an RDDI error, ends in a DTSLException.
     */
    protected int findDevice(String dev, int startPos) throws DTSLException
    {
        try {
            int numDevices = prepareDeviceNames();

           // Look for a device which matches the name given at the command line.
            for (int i = startPos; i <= numDevices; i++) {

                // The number given here must be at least 1; startPos values of 0 or less would
                // index outside the cache.
                String name = getDeviceName(i);
                if (name.toString().equals(dev)) {
                    return i;
                }
           }
        } catch (RDDIException e) {
            // The RDDI error is wrapped as the cause, so it can be told apart from a plain
            // not-found.
            throw new DTSLException(Messages.CANNOT_FIND_DEVICE.format(dev), NativeLayer.wrapRDDIException(e));
        }

        throw new DTSLException(Messages.CANNOT_FIND_DEVICE.format(dev));
    }

    protected int findDevice(String dev) throws DTSLException
    {
        return findDevice(dev, 1);
    }

    /**
     * Same scan as findDevice, but it tests each name against a regular expression and asks the
     * debug interface for every name instead of using the name cache.
     */
    protected int findDeviceRegex(String pattern, int startPos) throws DTSLException
    {
        // Look for a device which matches the name given at the command line.
        IDebug debug = m_Root.getDebug();
        // An invalid pattern throws PatternSyntaxException here, before any device is read.
        Pattern p = Pattern.compile(pattern);
        try {
            int numDevs = debug.getDeviceCount();
            for (int i = startPos; i <= numDevs; i++) {

                StringBuilder name = new StringBuilder(256);
                debug.getDeviceDetails(i, name, null);

                Matcher m = p.matcher(name.toString());
                // matches() requires the whole name to match; for example pattern "core.*" matches
                // "core0" but not "xcore0".
                if (m.matches()) {
                    return i;
                }
            }
        } catch (RDDIException e) {
            throw new DTSLException(Messages.CANNOT_FIND_DEVICE.format(pattern), NativeLayer.wrapRDDIException(e));
        }

        throw new DTSLException(Messages.CANNOT_FIND_DEVICE.format(pattern));
    }

    protected int findDeviceRegex(String pattern) throws DTSLException
    {
        return findDeviceRegex(pattern, 1);
    }

    /**
     * Duplicates are rejected by equals(), so adding the same device twice leaves a single entry.
     */
    @Override
    public void addDevice(IDevice device)
    {
        if (!m_Devices.contains(device)) {
            m_Devices.add(device);
        }
    }

    /**
     * Read-only view of the live list; devices added later appear in it.
     */
    @Override
    public Collection<IDevice> getDevices()
    {
        return Collections.unmodifiableList(m_Devices);
    }

      /**
       * Replaces the managed list entirely. Elements that are not IDeviceConnection are dropped
       * without notice, so the new list can be shorter than the input.
       */
      public void setManagedDeviceList(List<?> devs)
    {
        m_ManagedDevices = new ArrayList<>();
        for (Object o : devs) {
            if (o instanceof IDeviceConnection) {
                m_ManagedDevices.add((IDeviceConnection)o);
            }
        }
    }

    /**
     * Copies the collection in its own iteration order before filtering, so the managed order
     * follows that order.
     */
    public void setManagedDevices(Collection<?> devs)
    {
        // Convert the device collection into an indexable list
        ArrayList<Object> deviceList = new ArrayList<>(devs);
        setManagedDeviceList(deviceList);
    }

    /**
     * Read-only view. It shrinks after connect, because devices that failed to connect are pruned
     * from the underlying list.
     */
    @Override
    public List<IDeviceConnection> getManagedDeviceList()
    {
         return Collections.unmodifiableList(m_ManagedDevices);
    }

    public Collection<IDeviceConnection> getManagedComponents()
    {
        return getManagedDeviceList();
    }

    //==========================================================================
    // Connection
    //==========================================================================

    @Override
    public synchronized void connect() throws DTSLException
    {
        // Only the first caller runs the connect phases; nested callers just increment the count
        // at the end.
        if (m_ActiveConnections == 0) {

            if (m_configurationObserver != null) {
                // A false answer returns without incrementing the count, so the configuration
                // stays unconnected and no phases run.
                if (!m_configurationObserver.connect( )) {
                    return;
                }
            }

            // The order matters: postRDDIConnect runs before the root connection exists,
            // postDebugConnect needs the root debug interface, and the managed devices must be
            // connected before postConnect prunes and tidies them. Any failure closes everything
            // again and leaves the count at zero.
            try {
                postRDDIConnect();
                m_Root.connect();
                postDebugConnect();
                connectManagedDevices();
                postConnect();
            } catch (PyException e) {
                closeConnection();
                throw new DTSLException(Messages.CONFIGURATION_FAILED, e);
            } catch (FirmwareVersionException e) {
                closeConnection();
                throw e;
            } catch (DTSLException e) {
                closeConnection();
                // Other DTSL failures are wrapped with the root connection address so the message
                // shows which target failed.
                throw new DTSLException(Messages.ROOT_CONNECTION_FAILED.format(m_Root.getConnectionAddress()), e);
            }
        }

        // Reached on success, or when a connection already existed.
        m_ActiveConnections++;
    }

    /**
     * The clamp keeps the count from going negative. A disconnect made while the count is already
     * zero still reaches zero and runs the close sequence again.
     */
    @Override
    synchronized public void disconnect()
    {
        // Decrement active connections count, preventing negative numbers
        m_ActiveConnections = Math.max(m_ActiveConnections - 1, 0);
        if (m_ActiveConnections == 0) {
            closeConnection();
        }
    }

    /**
     * Tears down in roughly the reverse order of connect. Each step that can fail is logged and
     * skipped over, so the root connection and the alternative RDDI are still closed after earlier
     * errors.
     */
    private void closeConnection()
    {
        // The connection manager is told first, before any device work starts.
        ConnectionManager.configurationClosed(this);

        try {
            // Runs while the managed devices are still connected, so they can be told before they
            // go.
            preDisconnect();
        } catch(Exception e) {
            s_Log.warn(Messages.PRE_DISCONNECT_FAILED.format(getName()), e);
        }

        // Stop Secure Debug Session
        if (mSecureDebugSession) {
            // The secure debug session is ended before the devices and the root connection go
            // away.
            secureDebugEndSession();
        }

        // The observer set is dropped rather than kept, so option observers must register again
        // after a reconnect.
        if (m_optionObservers != null) {
            m_optionObservers.clear();
            m_optionObservers = null;
        }
        // The emptiness test avoids calling clear() on the shared immutable empty set that this
        // field starts with.
        if (!m_syncObservers.isEmpty()) {
            m_syncObservers.clear();
        }

        // Devices are disconnected before the root connection they depend on.
        disconnectManagedDevices();

        try {
            preDebugDisconnect();
        } catch(Exception e) {
            s_Log.warn(Messages.PRE_DISCONNECT_FAILED.format(getName()), e);
        }

        // The root connection closes after every device-level step has run.
        m_Root.disconnect();

        // Closing the alternative RDDI is last; a failure is only logged.
        try {
            if (m_altRDDI.isPresent()) {
                m_altRDDI.get().close();
            }
        } catch (Exception ex) {
            s_Log.warn(Messages.DISCONNECT_FAILED.format(getName()), ex);
        } finally {
            // Always resets the field, even if close failed, so a later openAltRDDI starts from
            // empty.
            m_altRDDI = Optional.empty();
        }
    }

    /**
     * Reports whether the connect count is above zero, which is true between a successful
     * connect() and its matching final disconnect().
     */
    synchronized public boolean isConnected()
    {
        if (m_ActiveConnections > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void addDebugEventObserver(IDebugObserver observer) throws DTSLException
    {
        m_Root.addDebugEventObserver(observer);
    }

    @Override
    public void removeDebugEventObserver(IDebugObserver observer) throws DTSLException
    {
        m_Root.removeDebugEventObserver(observer);
    }

    @Override
    public Map<String, ITraceCapture> getTraceCaptureInterfaces()
    {
        // We always return all trace capture interfaces available; the trace capture
        // options specify which one to use on a trace start.
        //
        Map<String, ITraceCapture> traceInterfaces = new LinkedHashMap<>();

        // Copies into a new map, so the caller gets a snapshot in insertion order and later
        // additions do not show in it.
        traceInterfaces.putAll(m_TraceInterfaces);

        return (Collections.unmodifiableMap(traceInterfaces));
    }

    @Override
    public Map<String,IStreamingTraceCapture> getStreamTraceCaptureInterfaces() {

        Map<String, IStreamingTraceCapture> streamTraceInterfaces = new LinkedHashMap<>();

        // We always return all STM trace capture interfaces available; the trace capture
        // options specify which one to use on a STM trace start.
        //
        streamTraceInterfaces.putAll(m_StreamTraceInterfaces);

        return (Collections.unmodifiableMap(streamTraceInterfaces));
    }

    /**
     * Always returns null here; there is no mapping from a trace source to its capture at this
     * level.
     */
    public ITraceCapture getTraceCaptureForSource(ITraceSource traceSource) {
        return null;
    }

    /**
     * Resolves a capture device from an option that names one. An unknown option name, or an
     * option type that cannot hold a name, throws. A name that matches no registered capture
     * returns null.
     */
    public ITraceCapture getTraceCaptureFromOption(String optionName) throws DTSLException
    {
        ITraceCapture capture = null;

        IOption opt = getOptions().getOption(optionName);
        if (opt == null) {
            throw new DTSLException(Messages.UNKNOWN_CONFIGURATION_OPTION.format(optionName));
        }

        // Only option types which hold a trace capture name are supported.
        //
        switch (opt.getType()) {
        case ENUM:
        case STRING:
        case RADIO:
            // A recorded value takes precedence over the option's default. For example, with
            // nothing recorded and default "captureA", the capture registered as "captureA" is
            // returned.
            String strVal = getOptionValues().get(optionName);
            if (strVal == null) {
                strVal = opt.getDefaultValue();
            }

            if (strVal != null) {
                // Looks the name up in a fresh snapshot of the registered trace capture
                // interfaces.
                capture = getTraceCaptureInterfaces().get(strVal);
            }
            break;

        default:
            // Option types that cannot hold a capture name, such as a boolean, are reported with
            // the option's name and type.
            throw new DTSLException(Messages.INVALID_OPTION_TYPE_FOR_TRACE_CAPTURE.format(optionName, opt.getType().toString()));
        }

        return capture;
    }

    @Override
    public String getConnectionAddress()
    {
        return m_Root.getConnectionAddress();
    }

    public String getRDDIInfo()
    {
        return m_Root.getRDDIInfo();
    }
    
    public String getConnectionInfo()
    {
        return m_Root.getConnectionInfo();
    }
    
    /**
     * Discovers devices lazily on the first call while the named map is empty. Discovery errors
     * are swallowed, so the result can simply be empty, and the next call will try again.
     */
    @Override
    public Map<String, IDevice> getDeviceInterfaces()
    {
        // if the devices haven't been discovered yet, do that now
        if (m_DeviceInterfaces.size() == 0) {
            try {
                discoverDevices();
            } catch (DTSLException e) {
                // Just drop through and return no devices
            }
        }

        return (Collections.unmodifiableMap(m_DeviceInterfaces));
    }

    /**
     * Names must be unique among trace captures; a second capture with the same name throws and
     * leaves the first in place.
     */
    public void addTraceCaptureInterface(ITraceCapture traceCapture) throws DTSLException
    {
        if (m_TraceInterfaces.containsKey(traceCapture.getName())) {
            throw new DTSLException(Messages.DUPLICATE_TRACE_CAPTURE_NAME.format(getName(), traceCapture.getName()));
        }
        
        m_TraceInterfaces.put(traceCapture.getName(), traceCapture);
    }

    /**
     * Same uniqueness rule, in a map of streaming captures that is kept apart from the ordinary
     * trace captures.
     */
    public void addStreamTraceCaptureInterface(IStreamingTraceCapture streamTraceCapture) throws DTSLException {
        if (m_StreamTraceInterfaces.containsKey(streamTraceCapture.getName())) {
            throw new DTSLException(Messages.DUPLICATE_TRACE_CAPTURE_NAME.format(getName(), streamTraceCapture.getName()));
        }

        m_StreamTraceInterfaces.put(streamTraceCapture.getName(), streamTraceCapture);
    }

    /**
     * Device names must be unique here. discoverDevices relies on this after giving repeated names
     * a suffix.
     */
    public void addDeviceInterface(IDevice device) throws DTSLException
    {
        if (m_DeviceInterfaces.containsKey(device.getName())) {
            throw new DTSLException(Messages.DUPLICATE_DEVICE_NAME.format(getName(), device.getName()));
        }
        
        m_DeviceInterfaces.put(device.getName(), device);
    }

    /**
     * Removing a name that is not present does nothing.
     */
    public void removeDeviceInterface(String deviceName) {

        if (m_DeviceInterfaces.containsKey(deviceName)) {
            m_DeviceInterfaces.remove(deviceName);
        }
    }

    public ITraceSource getTraceSource(String name)
    {
        return m_TraceSources.get(name);
    }

    @Override
    public Collection<ITraceSource> getAllTraceSources()
    {
        // Returns the live values view of the trace source map, in insertion order; it is not a
        // copy.
        return m_TraceSources.values();
    }

    /**
     * Resolves a device name to its trace source in three tries: an association keyed directly by
     * the name, then one keyed by the device's numeric ID as a string, then one keyed by the ID of
     * any sub-device with that name. For example, device "core0" with ID 3 is found through an
     * association keyed "3". Returns null if all three miss.
     */
    public ITraceSource getTraceSourceForDevice(String deviceName) {

        ITraceSource source = m_DeviceTraceSources.get(deviceName);
        if (source == null) {
            // The named map is tried before the registered device list, so a discovered device
            // wins when both hold the same name.
            IDevice dev = m_DeviceInterfaces.get(deviceName);
            if (dev == null) {
                dev = getDeviceInterface(deviceName);
            }
            if (dev != null) {
                source = m_DeviceTraceSources.get(Integer.toString(dev.getID()));
            }
        }

        // The sub-device search only runs when the earlier lookups found nothing.
        if (source == null) {
            // Check the sub deivces of any device for a trace source association
            for (IDevice dev : m_DeviceInterfaces.values()) {
                for (IDevice subDev : dev.getSubDevices()) {
                    // The source == null test stops further matches once a source has been found.
                    // The break only leaves the inner loop, so the outer loop still runs over the
                    // remaining devices without changing the result.
                    if (source == null && subDev.getName().equals(deviceName)) {
                        source = m_DeviceTraceSources.get(Integer.toString(subDev.getID()));
                        if (source != null) {
                            break;
                        }
                    }
                }
            }
        }

        return source;
    }

    /**
     * Linear search of the registered device list by exact name; only the first match is returned.
     */
    @Override
    public IDevice getDeviceInterface(String name)
    {
        for (IDevice dev : m_Devices) {
            if (dev.getName().equals(name)) {
                return dev;
            }
        }

        return null;
    }

    /**
     * Reverse lookup over the associations. A String key is returned straight away; otherwise the
     * last non-String key matched is converted with toString(). Returns null if the source has no
     * association.
     */
    @Override
    public String getDeviceForTraceSource(ITraceSource source)
    {
        // This method is currently O(N). If it becomes a problem, maintain a reverse
        // lookup map of ITraceSource -> Obj in addTraceAssociation().

        String sourceObj = null;
        Object other = null;
        for (Map.Entry<Object, ITraceSource> assoc : m_DeviceTraceSources.entrySet()) {

            if (assoc.getValue().equals(source)) {

                Object key = assoc.getKey();
                // For example, a source associated both with Integer 5 and with "core0" returns
                // "core0" whatever the order of the two entries.
                if (key instanceof String) {
                    sourceObj =  (String)key;
                    break;
                }
                
                other = key;
            }
        }

        if (sourceObj == null && other != null) {
            sourceObj = other.toString();
        }

        return sourceObj;
    }

    /**
     * A name clash replaces the earlier source after logging both stream IDs. The same instance
     * added again is not warned about.
     */
    @Override
    public void addTraceSource(ITraceSource source)
    {
        ITraceSource existing = m_TraceSources.get(source.getName());
        // Identity, not equals(), decides whether the entry is a different source.
        if (existing != null && existing != source) {
            s_Log.warn(Messages.WARN_DUPLICATE_TRACE_SOURCE_NAME.format(source.getName(), existing.getStreamID(), source.getStreamID()));
        }

        if (s_Log.isDebugEnabled()) {
            s_Log.debug("Adding trace source " + source.getName() + ", stream ID=" + source.getStreamID());
        }
        m_TraceSources.put(source.getName(), source);
    }

    /**
     * The key can be any object, such as a device name or a device ID string;
     * getTraceSourceForDevice looks for both kinds. A new association for the same key replaces
     * the old one, with a warning when the source is different.
     */
    @Override
    public void addTraceAssociation(Object objectID, ITraceSource source)
    {
        // A source first seen through an association is registered under its own name, so
        // getAllTraceSources also lists it.
        if (!m_TraceSources.containsValue(source)) {
            // this trace source hasn't been explicitly added so add it automatically
            addTraceSource(source);
        }

        ITraceSource existing = m_DeviceTraceSources.get(objectID);
        if (existing != null && existing != source) {
            s_Log.warn(Messages.WARN_DUPLICATE_DEVICE_TRACE_SOURCE.format(objectID.toString(), existing.getName(), existing.getStreamID(), source.getName(), source.getStreamID()));
        }

        if (s_Log.isDebugEnabled()) {
            s_Log.debug("Associating trace source " + source.getName() + ", stream ID=" + source.getStreamID() + " with device " + objectID.toString());
        }

        // The same source may be associated with several keys, which is why the reverse lookup can
        // meet several matches.
        m_DeviceTraceSources.put(objectID, source);
    }

    /**
     * Called after recorded option values change and before observers are notified; it does
     * nothing here.
     */
    public void optionValuesChanged()
    {
    }

    /**
     * Builds one event per pending option change, in queue order, and sends it to every observer.
     * A single event is sent on its own; several are sent together as a list. The pending queue is
     * cleared even when there are no observers, so changes made while nobody listens are never
     * delivered later.
     */
    protected void notifyOptionObservers()
    {
        if (m_pendingOptionChangeEvents != null && !m_pendingOptionChangeEvents.isEmpty()) {
            if (m_optionObservers != null && m_optionObservers.size() > 0) {

                // Construct the change event information
                List<IOptionChangeEvent> list = new ArrayList<>();

                for (Map.Entry<IOption, String> entry : m_pendingOptionChangeEvents.entrySet()) {
                    list.add(new OptionChangeEvent(this, entry.getValue(), entry.getKey()));
                }

                // notify every observer, sending them a notification
                for (IOptionObserver observer : m_optionObservers) {
                    if (list.size() == 1) {
                        observer.notify(list.get(0));
                    } else {
                        observer.notify(list);
                    }
                }
            }

            // Discard the pending events once handled
            m_pendingOptionChangeEvents.clear();
        }
    }

    //--------------------------------------------------------------------------
    // Configuration Phases
    //--------------------------------------------------------------------------

    public void postRDDIConnect() throws DTSLException
    {
    }

    /**
     * Starts a secure debug session when the platform has a COM port device of either type flagged
     * for secure debug unlock. The unlock library is loaded from the device's manifest, then the
     * initialisation is run with the device indices, connection address and config file. Result 1
     * leads to a boot resume, result 0 needs none, and any other result throws.
     */
    protected void secureDebugInitIfRequired(StringBasedPlatformManager platformSpec) throws DTSLException {

        // Intitialise the Secure Debug Session if required.
        // The secure debug COM Port could be using the CSCOMAP or inside a CSAPBCOM,
        // so we need to search for the first.
        //
        if (platformSpec.deviceExists("CSCOMAP")
                || platformSpec.deviceExists("CSAPBCOM")) {
            // Get the first device of type CSCOMAP
            String comPortName = platformSpec.getFirstDeviceOfType("CSCOMAP");
            // If none found, then search for CSAPBCOM types
            if (comPortName ==  null) {
                // A CSCOMAP device is preferred; CSAPBCOM is used only when no CSCOMAP device
                // exists.
                comPortName = platformSpec.getFirstDeviceOfType("CSAPBCOM");
            }

            // The unlock flag must be exactly "True"; any other text skips secure debug
            // altogether.
            if (platformSpec.getDeviceInfoItem(comPortName, DeviceInfoNames.SECURE_DEBUG_UNLOCK).equals("True")){

                String dapDevice = platformSpec.getDapForDevice(comPortName);
                // -1 is passed when the COM port has no DAP device.
                int dapIndex = dapDevice != null ? platformSpec.getDeviceIndex(dapDevice) : -1;
                int devIndex = platformSpec.getDeviceIndex(comPortName);
                String libDef = platformSpec.getDeviceInfoItem(comPortName, DeviceInfoNames.SECURE_DEBUG_MANAGER_MANIFEST);
                String resetTypeString = platformSpec.getDeviceInfoItem(comPortName, DeviceInfoNames.SECURE_DEBUG_MANAGER_RESET_TYPE);

                int resetType = -1;

                // Maps the reset type text to the numbers the initialisation call takes: "None"
                // gives 0, "COM" gives 1 and "nSRST" gives 2. Any other text leaves -1.
                switch (resetTypeString ) {
                    case "None":
                        resetType = 0;
                        break;
                    case "COM":
                        resetType = 1;
                        break;
                    case "nSRST":
                        resetType = 2;
                        break;
                    default:
                }

                if (m_configurationCallback != null) {
                    // Opens a progress task of eight steps, labelled with the first initialisation
                    // step name.
                    m_configurationCallback.createProgressTask(Messages.SECURE_DEBUG_MONITOR_NAME.getLocalisedValue(), 8, SecureDebugManagerNative.SDM_Init_Steps[0]);
                }

                // Each progress report advances the task, using the reported step as an index into
                // the same step name table.
                SDMCallbacks.ProgressReportCallback progCallback = (step, percentComplete) -> {
                    if(m_configurationCallback != null) {
                        m_configurationCallback.incrementProgressTask(Messages.SECURE_DEBUG_MONITOR_NAME.getLocalisedValue(),
                                SecureDebugManagerNative.SDM_Init_Steps[step]);
                    }
                };

                try {
                    // A failure to load the manager library becomes a DTSLException that carries
                    // only its message.
                    SecureDebugManager.initialise(new File(libDef));
                } catch (SecureDebugManagerLoadException e) {
                    throw new DTSLException(e.getLocalizedMessage());
                }

                int res = SecureDebugManager.SDMInit(resetType, dapIndex, devIndex, getConnectionAddress(), m_Root.getConfigFile(), progCallback, null, null);
                // On result 1 the boot resume happens now, unless a "breakpoints-set" event has
                // been registered. In that case it waits for notifyEvent, so breakpoints can be
                // placed before the target boots.
                if (res == 1) {
                    // Wait for breakpoints-set event (or equivalent) set before resuming boot
                    if (m_registeredEvents.contains("breakpoints-set")) {
                        mSecureDebugResumeBootRequired = true;
                    } else {
                        secureDebugResumeBoot();
                    }
                    mSecureDebugSession = true;
                } else if (res != 0) {
                    // Failed
                    throw new DTSLException(Messages.SDMINIT_FAILED.format(res));
                }
                // Results 0 and 1 both reach this line, so either one leaves the session marked as
                // active.
                mSecureDebugSession = true;
            }
        }
    }

    /**
     * A failed resume is only logged; the pending flag is cleared in either case so the resume is
     * not attempted again.
     */
    private void secureDebugResumeBoot() {
        int res = SecureDebugManager.SDMResumeBoot();
        if (res != 0) {
            s_Log.warn(Messages.SDMRESUME_BOOT_FAILED.format(res));
        }
        mSecureDebugResumeBootRequired = false;
    }


    /**
     * A failed end is only logged, and both flags are reset so the session counts as ended
     * whatever the result.
     */
    private void secureDebugEndSession() {
        int res = SecureDebugManager.SDMEnd(false);
        if (res != 0) {
            s_Log.warn(Messages.SDMEND_FAILED.format(res));
        }
        mSecureDebugSession = false;
        mSecureDebugResumeBootRequired = false;
    }



    /**
     * Reports whether the connection lists the given item in its CONFIG_ITEMS text, using a plain
     * substring test of that text. Any RDDI error makes the answer false.
     */
    private boolean canSetConfigItem(final String configItemKey ) throws DTSLException {

        boolean isConfigItemAvailable = false;

        try {
            StringBuilder stringBuilder = new StringBuilder(2048);
            // Device 0 is used for configuration items that apply to the connection as a whole.
            m_Root.getDebug().getConfig(0,  "CONFIG_ITEMS", stringBuilder);
            // search for the specific item

            String items = stringBuilder.toString();

            if (items.contains(configItemKey)) {
                isConfigItemAvailable = true;
            }
        } catch ( RDDIException e ) {

        }
        return isConfigItemAvailable;
    }

    /**
     * Stops at the first managed device that reports itself connected; an empty managed list gives
     * false.
     */
    private boolean areAnyDevicesConnected() {
        boolean areAnyDevicesConnected = false;
        for (IDeviceConnection deviceConnection : this.m_ManagedDevices) {
            if (deviceConnection.isConnected()){
                areAnyDevicesConnected = true;
                break;
            }
        }
        return areAnyDevicesConnected;
    }

    /**
     * Runs once the root debug connection exists. Items from the probe config file are sent first,
     * then the root's user-modifiable items, then the callback's items. When the same key appears
     * in more than one place, the later one is sent last.
     */
    public void postDebugConnect() throws DTSLException
    {
        set3rdPartyProbeConfigItems();

        setUserModifiableConfigItems();

        if (m_configurationCallback != null) {
            Map<String,String> configOptions = m_configurationCallback.getPostDebugConnectConfigurations();
            if (configOptions != null) {
                try {
                    for (Map.Entry<String, String> entry : configOptions.entrySet()) {
                        // only set items which the connection reports as supported
                        if (canSetConfigItem(entry.getKey())) {
                            // Only items the connection reports as supported are sent. The first
                            // RDDI failure stops the loop and fails the connect.
                            m_Root.getDebug().setConfig(0, entry.getKey(), entry.getValue());
                        }
                    }
                } catch (RDDIException e) {
                    throw new DTSLException(Messages.CONFIGURATION_FAILED, NativeLayer.wrapRDDIException(e));
                }
            }
        }

        if (m_configurationObserver != null) {
            // The observer is asked last, after all configuration items have been sent, so its
            // false return has no default work left to skip here.
            if (!m_configurationObserver.postDebugConnect( )) {
                return;
            }
        }
    }

    /**
     * Reads key/value pairs from a probe config file in the system temporary directory and sends
     * each as a probe config item. A missing or unreadable file is not an error.
     */
    private void set3rdPartyProbeConfigItems() throws DTSLException  {

        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        File probeConfigFile = new File(tempDir, "RddiProbeConfig.txt");
        if (probeConfigFile.exists() && probeConfigFile.canRead()) {
            try {
                IniFile iniFile = IniFileParser.parse(probeConfigFile);
                // The file is deleted right after parsing, so its items are applied to one
                // connection only. The return value of delete() is not checked.
                probeConfigFile.delete();

                // Only the "RddiProbeConfig" section is read; other sections of the file are
                // ignored.
                IniFile.Section probeConfigSection = iniFile.section("RddiProbeConfig");
                if (probeConfigSection != null) {
                    for (String key : probeConfigSection.keys()) {
                        String value = probeConfigSection.property(key);
                        // Send this configuration item
                        set3rdPartyProbeConfigItem(key, value);
                    }
                }
            } catch (IOException ex) {
                // the file could not be read; ignore it
            }
        }
    }

    /**
     * The root connection supplies these items, and a null map means there are none to send.
     */
    private void setUserModifiableConfigItems() throws DTSLException {

        Map<String, String> configMap = m_Root.getUserModifiableConfigItems();
        if (configMap != null) {
            for (Map.Entry<String, String> configItem : configMap.entrySet()) {
                // Send this configuration item
                set3rdPartyProbeConfigItem(configItem.getKey(),  configItem.getValue());
            }
        }
        
    }

    /**
     * Sends one item to device 0 as a single "key=value" string; for example key "A" and value "1"
     * give "A=1". An RDDI failure is rethrown with the device, item and string in the message.
     */
    public void set3rdPartyProbeConfigItem( final  String key, final String value ) throws DTSLException {
        try {
            String probeConfig = String.format( "%s=%s", key, value );
            m_Root.getDebug().setConfig(0, "RddiProbeConfig", probeConfig);
        }
        catch (RDDIException e) {
            throw new DTSLException( Messages.DSTREAM_CONFIGURATION_FAILED.format(
                    "0", "RddiProbeConfig", String.format( "%s=%s", key, value ) ),
                    NativeLayer.wrapRDDIException(e) );
        }
    }

    /**
     * Gives every managed device its own postConnect. A device that fails, other than with a
     * power-down error, is disconnected. Then every device that is not connected is dropped from
     * the managed list and from the trace captures.
     */
    public void postConnect() throws DTSLException
    {
        if (m_configurationObserver != null) {
            if (!m_configurationObserver.postConnect( )) {
                return;
            }
        }

        // Safely invoke postConnect on all components regardless of clusters
        SysControlRegisterWrapper.forEachDeviceOfCluster(m_ManagedDevices, new SysControlRegisterWrapper.PerDeviceFunc<IDeviceConnection>() {
            // Failures are handled per device, so one device's error never stops the others from
            // being processed.
            @Override
            public void call(IDeviceConnection d) throws DTSLException {
                try {
                    d.postConnect();
                } catch (DTSLException e) {
                    // Don't disconnect on power down exceptions
                    if (!SysControlRegisterWrapper.isPowerDownException(e)) {
                        // A non-power-down DTSL failure is logged as an error and disconnects only
                        // this device.
                        s_Log.error(e);
                        d.disconnect();
                    }
                } catch (PyException e) {

                    // Don't disconnect on power down exceptions
                    DTSLException e1 = new DTSLException(Messages.CONNECTION_FAILED.format(getName(),e));
                    // Script errors are wrapped first so the same power-down test can be applied
                    // to them.
                    if (!SysControlRegisterWrapper.isPowerDownException(e1)) {

                        s_Log.warn(e1.getFormattedMessage());
                        d.disconnect();

                    }
                }
            }
        });

        // remove all devices which did not connect successfully, so the configuration only
        // has devices which are connected and usable.

        ListIterator<IDeviceConnection> it = m_ManagedDevices.listIterator();
        // Removing through the iterator keeps iteration valid while the list shrinks.
        while (it.hasNext()) {
            IDeviceConnection conn = it.next();
            if (!conn.isConnected()) {
                it.remove();
            }
        }

        // if any devices failed to connect, we must filter out any of the capture devices
        // which are now unavailable.
        removeUnavailableTraceDevicesFromCapture();
    }

    /**
     * Removes disconnected devices from every trace capture in two passes: first trace sources
     * that are also device connections, then trace devices in the named device map.
     */
    private void removeUnavailableTraceDevicesFromCapture() {

        // Trace sources that are not device connections are left in place, since they have no
        // connection state to test.
        for (ITraceSource source : m_TraceSources.values()) {

            if (source instanceof IDeviceConnection) {

                IDeviceConnection devConn = (IDeviceConnection)source;
                if (!devConn.isConnected()) {
                    // now remove it from the capture
                    for (ITraceCapture capture : m_TraceInterfaces.values()) {
                        capture.removeTraceSource( source);
                    }
                }
            }
        }

        for (IDevice dev : m_DeviceInterfaces.values()) {

            // Only entries that are both a connection and a trace device can be tested and removed
            // from a capture.
            if ((dev instanceof IDeviceConnection) && (dev instanceof ITraceDevice)) {

                IDeviceConnection devConn = (IDeviceConnection)dev;
                if (!devConn.isConnected()) {

                    // now remove it from the capture
                    for (ITraceCapture capture : m_TraceInterfaces.values()) {
                        capture.removeTraceDevice( (ITraceDevice)dev);
                    }
                }
            }
        }
    }

    /**
     * Sends preDisconnect to each device currently in the connected set. A failure on one device
     * is logged and the loop goes on to the next.
     */
    public void preDisconnect()
    {
        // The observer may skip the default processing
        if (m_configurationObserver != null) {
            if (!m_configurationObserver.preDisconnect( )) {
                return;
            }
        }

        // Goes through the set kept up to date by addConnectedDevice and removeConnectedDevice,
        // not through the managed list.
        for (IDeviceConnection d : m_ConnectedDevices) {
            try {
                d.preDisconnect();
            } catch (DTSLException e) {
                s_Log.warn(Messages.PRE_DISCONNECT_FAILED.format(d.getName()), e);
            }
        }
    }

    /**
     * Only consults the observer; there is no default work at this phase.
     */
    public void preDebugDisconnect()  {

        if (m_configurationObserver != null) {
            if (!m_configurationObserver.preDebugDisconnect( )) {
                return;
            }
        }
    }

    /**
     * Only consults the observer before a trace start; the capture argument is not used here.
     */
    @Override
    public void preTraceStart(ITraceCapture traceCapture) throws DTSLException
    {
        if (m_configurationObserver != null) {
            if (!m_configurationObserver.preTraceStart()) {
                return;
            }
        }
    }

    /**
     * The trace start and stop hooks from here on are empty here.
     */
    @Override
    public void traceStart(ITraceCapture traceCapture) throws DTSLException
    {
    }

    @Override
    public void postTraceStart(ITraceCapture traceCapture) throws DTSLException
    {
    }

    @Override
    public void preTraceStop(ITraceCapture traceCapture) throws DTSLException
    {
    }

    @Override
    public void traceStop(ITraceCapture traceCapture) throws DTSLException
    {
    }

    /**
     * Passes the capture that stopped to the observer; there is no default work after it.
     */
    @Override
    public void postTraceStop(ITraceCapture traceCapture) throws DTSLException
    {
        if (m_configurationObserver != null) {
            if (!m_configurationObserver.postTraceStop( traceCapture)) {
                return;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Device Discovery
    //----------------------------------------------------------------------------------------------

    public void discoverDevices( ) throws DTSLException
    {
        // Add connections to debug interfaces for each of the debug devices found

        try {

            // Device numbers are 1-based, while the loop and the lists below count from 0, which
            // is why i + 1 is passed to the debug interface.
            int deviceCount = getDebug().getDeviceCount();
            List<String> deviceNames = new ArrayList<>(deviceCount);
            Map<String,List<Integer>> deviceCounts = new HashMap<>();

            // extract the details of all the devices - in advance
            for (int i = 0; i < deviceCount; i++) {

                // Get the list of devices (for debug interface)
                StringBuilder nameBuf = new StringBuilder(1024);
                StringBuilder optionsBuf = new StringBuilder(2048);
                // Options are read into the buffer but not used further here.
                getDebug().getDeviceDetails(i + 1, nameBuf, optionsBuf);

                String name = nameBuf.toString();
                // A device without a name is named by its number; for example the third device
                // becomes "3".
                if (name.isEmpty()) {
                    name = String.valueOf(i + 1);
                }
                deviceNames.add(name);

                // Records the positions of each name, so the next pass can tell which names appear
                // more than once.
                List<Integer> deviceInstances = deviceCounts.get(name);
                if (deviceInstances == null) {
                    deviceInstances = new ArrayList<>();
                    deviceCounts.put(name, deviceInstances);
                }
                deviceInstances.add(i);
            }

            // Now relabel all identical devices, suffixing _NUMBER to the device name
            for (Map.Entry<String, List<Integer>> e : deviceCounts.entrySet()) {

                String name = e.getKey();
                List<Integer> instances = e.getValue();

                // Names used once stay as they are. Repeated names get a suffix starting at 0; for
                // example two devices named "coreA" and one named "dap" become "coreA_0",
                // "coreA_1" and "dap".
                if (instances.size() > 1) {
                    for (int i = 0; i < instances.size(); i++) {
                        int pos =  instances.get(i);
                        deviceNames.set(pos, name + "_" + i);
                    }
                }
            }

            // now construct a unified Device objects for all the devices - using the unified names
            for (int i = 0; i < deviceCount; i++) {

                // Each device gets its 1-based number and its unique name. A name that is already
                // in the map, for example from an earlier discovery, makes addDeviceInterface
                // throw.
                addDeviceInterface(new Device(this, i+1, deviceNames.get(i)));

            }

        } catch (RDDIException e) {

            // An RDDI failure stops discovery part way, and the devices added before it stay in
            // the map.
            throw new DTSLException( Messages.CONFIGURATION_FAILED, NativeLayer.wrapRDDIException(e));
        }
    }

    /**
     * Connects every managed device. A device that fails is only logged, and is later removed from
     * the managed list, so a partial connect still succeeds with fewer devices.
     */
    public void connectManagedDevices() throws DTSLException
    {
        try {
            SysControlRegisterWrapper.forEachDeviceOfCluster(m_ManagedDevices, new SysControlRegisterWrapper.PerDeviceFunc<IDeviceConnection>() {
                @Override
                public void call(IDeviceConnection d) throws DTSLException {
                    try {
                        d.connect();
                    } catch (DTSLException e) {
                        // A DTSL failure on one device is logged as a warning and the remaining
                        // devices still connect.
                        s_Log.warn(e);
                    } catch (PyException e) {
                        s_Log.warn(new DTSLException(Messages.CONNECTION_FAILED.format(getName()), e).getFormattedMessage());
                    }
                }
            });
        } catch (PyException e) {
            // A script error raised outside the per-device handler fails the whole configuration.
            throw new DTSLException(Messages.CONFIGURATION_FAILED, e);
        }

        // remove all devices which did not connect successfully, so the configuration only
        // has devices which are connected and usable.

        ListIterator<IDeviceConnection> it = m_ManagedDevices.listIterator();
        // Prunes every device that is not connected. postConnect prunes again, because devices may
        // drop after their own postConnect.
        while (it.hasNext()) {
            IDeviceConnection conn = it.next();
            if (!conn.isConnected()) {
                it.remove();
            }
         }
    }

    /**
     * Disconnects each device in the connected set. A failure on one device is logged, and the
     * others are still disconnected.
     */
    public void disconnectManagedDevices()
    {
        // The observer may skip the default processing
        if (m_configurationObserver != null) {
            if (!m_configurationObserver.disconnectManagedDevices( )) {
                return;
            }
        }

        // Iterate over a copy, as disconnecting may change the membership of m_ConnectedDevices
        List<IDeviceConnection> connectedDevices = new ArrayList<>(m_ConnectedDevices);

        for (IDeviceConnection d : connectedDevices) {
            try {
                d.disconnect();
            } catch (Exception e) {
                s_Log.warn(Messages.DISCONNECT_FAILED.format(d.getName(), e));
            }
        }
    }

    //--------------------------------------------------------------------------
    // Core Control
    //--------------------------------------------------------------------------

    public void resetTarget(String resetType, IDevice targetDevice) throws DTSLException
    {
        // A false answer from the observer skips the default reset.
        if (m_configurationObserver != null) {
            if (!m_configurationObserver.resetTarget( resetType, targetDevice)) {
                return;
            }
        }

        // The default handling ignores the reset type text and always asks the target device for a
        // system reset with argument 0.
        targetDevice.systemReset(0);
    }

    /**
     * Always reports that the configuration is valid.
     */
    @Override
    public boolean verify() throws DTSLException
    {
        return true;
    }

    //--------------------------------------------------------------------------
    // ITimestampInfo Management
    //--------------------------------------------------------------------------

    @Override
    public ITimestampInfo getTimestampInfo() {
        // Returns whatever setTimestampInfo last stored, which is null until it is set.
        return timestamps;
    }

    public void setTimestampInfo(ITimestampInfo timestampInfo) {
        timestamps = timestampInfo;
    }

    //--------------------------------------------------------------------------
    // Trace Sync Notification Management
    //--------------------------------------------------------------------------

    synchronized public void registerTraceSyncObserver(ITraceSyncObserver observer)
    {
        // The field starts as the shared immutable empty set, so the first registration replaces
        // it with a set that can be changed. An empty set left behind by closeConnection is
        // replaced the same way.
        if (m_syncObservers.isEmpty()) {
            m_syncObservers = null;
            m_syncObservers = new HashSet<>();
        }
        m_syncObservers.add(observer);
    }

    public void  unregisterTraceSyncObserver(ITraceSyncObserver id)
    {
        // Not synchronized, unlike registration.
        m_syncObservers.remove(id);
    }

    public void reportTraceSyncEvent(ITraceSyncEvent event)
    {
        // Every registered observer gets the event, in the set's own order.
        for (ITraceSyncObserver observer : m_syncObservers) {
            observer.notify(event);
        }
    }

    /**
     * Delivers only to observers that are both in the given set and still registered, so observers
     * that have unregistered are skipped.
     */
    public void reportTraceSyncEvent(ITraceSyncEvent event, Collection<ITraceSyncObserver> notificationSet)
    {
        for (ITraceSyncObserver observer : notificationSet) {

            if (m_syncObservers.contains( observer)) {
                observer.notify( event);
            }
        }
    }

    public Collection<ITraceSyncObserver> enumerateTraceSyncObservers()
    {
        // Read-only view of the live set; registrations made later appear in it.
        return Collections.unmodifiableCollection(m_syncObservers);
    }

    //--------------------------------------------------------------------------
    // Configuration Options Notifications
    //--------------------------------------------------------------------------

    public void registerOptionsObserver(IOptionObserver observer)
    {
        // The set is created on first registration and dropped again by closeConnection.
        if (m_optionObservers == null) {
            m_optionObservers = new HashSet<>();
        }
        m_optionObservers.add(observer);
    }

    public void  unregisterOptionsObserver(IOptionObserver observer)
    {
        // Does nothing when no observer set exists.
        if (m_optionObservers != null) {
            m_optionObservers.remove(observer);
        }
    }

    @Override
    public File getTemporaryDirectory()
    {
        return m_temporaryDirectory;
    }

    @Override
    public void setTemporaryDirectory(File path)
    {
        m_temporaryDirectory = path;
    }

    public void setConfigurationCallback(IConfigurationCallback callback)
    {
        m_configurationCallback = callback;
    }

    /**
     * A non-null observer is initialised with this configuration straight away, before any phase
     * can consult it.
     */
    public void setConfigurationObserver(IConfigurationObserver observer)
    {
        m_configurationObserver = observer;

        if (m_configurationObserver != null) {
            m_configurationObserver.initialise(this);
        }
    }

    @Override
    public void addConnectedDevice(IDeviceConnection device)
    {
        // A set, so adding a device twice keeps one entry, and preDisconnect and disconnect visit
        // it once.
        m_ConnectedDevices.add(device);

    }

    @Override
    public void removeConnectedDevice(IDeviceConnection device)
    {
        m_ConnectedDevices.remove(device);
    }

    /**
     * Events are appended without removing duplicates, and order does not matter to the checks
     * that use them.
     */
    public void registerEvent(String event) {
        m_registeredEvents.add(event);
    }

    public void notifyEvent(String event) {
        // Only a registered "breakpoints-set" event can release a deferred secure debug boot
        // resume; every other event is ignored.
        if (m_registeredEvents.contains( event) && event.equals("breakpoints-set")) {
            
            if (mSecureDebugResumeBootRequired) {
               secureDebugResumeBoot();
            }
        }
    }

    /**
     * Read-only view of the live connected set.
     */
    public Collection<IDeviceConnection> getConnectedDevices() {
        return Collections.unmodifiableCollection(m_ConnectedDevices);
    }

    // Alt Interface
    public IDebug getAltDebug() throws DTSLException {
        // The getAlt accessors return null whenever openAltRDDI has not succeeded or the
        // connection has since closed.
        if (m_altRDDI.isPresent()) {
            return m_altRDDI.get().getDebug();
        }
        return null;
    }

    public ITrace getAltTrace() throws DTSLException {
        if (m_altRDDI.isPresent()) {
            return m_altRDDI.get().getTrace();
        }
        return null;
    }

    /**
     * Returns the alternative RDDI itself, for callers that need more than its debug or trace
     * interfaces.
     */
    public IRDDI getAltRDDI() throws DTSLException {
        if (m_altRDDI.isPresent()) {
            return m_altRDDI.get();
        }
        return null;
    }

}
