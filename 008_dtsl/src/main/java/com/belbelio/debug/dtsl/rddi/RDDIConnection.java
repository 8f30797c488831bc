package com.belbelio.debug.dtsl.rddi;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.IJTAG;
import com.belbelio.rddi.IRDDI;
import com.belbelio.rddi.IStreamingTrace;
import com.belbelio.rddi.ITrace;
import com.belbelio.rddi.RDDIException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the RDDI connection from the debugger to the target.
 */
public class RDDIConnection
{
    private final static Log      m_Log             = LogFactory.getLog(RDDIConnection.class);

    private String                m_ConfigFile;
    private String                m_ConnectionAddress;

    /**
     * Null until init opens it and again after disconnect. Every accessor below throws
     * NO_CONNECTION while it is null.
     */
    IRDDI                         m_RDDI;
    /**
     * Filled and cached by the first getRDDIInfo call. Null means not fetched yet.
     */
    private String                m_RDDIDesc = null;
    /**
     * ICE info from the last successful debug connect. Null before that, and kept after
     * disconnect.
     */
    private String                m_ConnectionInfo;

    /**
     * True from a successful debug connect until debugDisconnect. It blocks a second connect.
     */
    boolean                       m_DebugConnected;                          // Debug connection made

    /**
     * Created on each connect and cleared by debugDisconnect, so it is null outside a connected
     * session.
     */
    private RDDIEventHandler      m_EventHandler;

    /**
     * Holds the caller's map itself, which can be null when it comes from ConnectionParameters.
     */
    private Map<String,String>    m_UserModifiableConfigItems;
    private String                m_probeName;

    /**
     * A set of parameters used by the {@link RDDIConnection#RDDIConnection(ConnectionParameters)} constructor to establish
     * a connection to a target.
     */
    public static class ConnectionParameters
    {
        /**
         * The path to the RDDI configuration file to load.
         */
        public String              configFile;
        /**
         * The in-scope connection address, or <code>null</code> to use the address specified in the configuration file.
         */
        public String              address;
        /**
         * The location of the RDDI library to load, or <code>null</code> to use the default.
         */
        public File                rddiLibPath;
        /**
         * File name of the RDDI library, or <code>null</code> to use the built in default.
         */
        public String              rddiLibrary;
        /**
         * User-Modifiable configuration items.
         */
        public Map<String,String>  userModifiableConfigItems;
        /**
         * The probe name as specified in RDDI HWID Probe.
         */
        public String              probeName;
    }

    /**
     * Create an RDDIConnection for the specified connection address. This method uses an instance of
     * {@link com.belbelio.debug.dtsl.rddi.RDDIFactory RDDIFactory} to establish the target connection. To use an alternative RDDI
     * factory call the {@code RDDIConnection(ConnectionParameters, IRDDIFactory)} constructor, or to use the default RDDI
     * factory without specifying any connection properties, call the {@link #RDDIConnection(String, String)} constructor.
     * 
     * @param params The connection parameters.
     * 
     * @throws DTSLException if the connection cannot be established.
     */
    public RDDIConnection(ConnectionParameters params) throws DTSLException
    {
        this(params, RDDIFactory.getInstance());
    }

    /**
     * Create an RDDIConnection for the specified connection address. This constructor allows an instance of
     * {@link com.belbelio.debug.dtsl.rddi.IRDDIFactory IRDDIFactory} to be specified. Call this method when a custom implementaion
     * of the RDDI factory is provided. To use the default factory call one of the public {@code RDDIConnection} constructors
     * that do not take an RDDI factory as a parmeter.
     * 
     * @param params The connection parameters.
     * @param rddiFactory The factory used to establish target connections.
     * 
     * @throws DTSLException if the connection cannot be established.
     */
    public RDDIConnection(ConnectionParameters params, IRDDIFactory rddiFactory)
        throws DTSLException
    {
        // The fields are passed on as they are. A null or empty configFile is rejected inside
        // init.
        init( params.configFile, params.address, params.rddiLibPath, params.rddiLibrary, params.userModifiableConfigItems, params.probeName, rddiFactory );
    }

    /**
     * Create an RDDIConnection for the specified connection address. This method uses the default instance of
     * {@link com.belbelio.debug.dtsl.rddi.RDDIFactory RDDIFactory} to establish the target connection.
     * 
     * @param configFile The path to the RDDI configuration file to load.
     * @param address The in-scope connection address. Can be <code>null </code> in which case the address specified in the
     *            configuration file is used.
     * 
     * @throws DTSLException if the connection cannot be established.
     */
    public RDDIConnection(String configFile, final String address) throws DTSLException
    {
        // Uses an empty probe name, not null.
        this(configFile, address, "");
    }


    /**
     * Create an RDDIConnection for the specified connection address. This method uses the default instance of
     * {@link com.belbelio.debug.dtsl.rddi.RDDIFactory RDDIFactory} to establish the target connection.
     *
     * @param configFile the path to the RDDI configuration file to load
     * @param address    the in-scope connection address. Can be <code>null </code> in which case the address specified in the
     *                   configuration file is used.
     * @param probeName The RDDI_HWID_PROBE_TYPE string for the required probe. Can be <code>null </code> to use the default.
     * @throws DTSLException if the connection cannot be established.
     */
    public RDDIConnection(String configFile, final String address, String probeName) throws DTSLException
    {
        this(configFile, address, probeName, RDDIFactory.getInstance());
    }

    /**
     * Create an RDDIConnection for the specified connection address. This constructor allows an instance of
     * {@link com.belbelio.debug.dtsl.rddi.IRDDIFactory IRDDIFactory} to be specified. Call this method when a custom implementaion
     * of the RDDI factory is provided. To use the default factory call {@link #RDDIConnection(String, String)}.
     * 
     * @param configFile The path to the RDDI configuration file to load.
     * @param address The in-scope connection address. Can be <code>null</code> in which case the address specified in the
     *            configuration file is used.
     * @param rddiFactory The factory used to establish target connections.
     * 
     * @throws DTSLException if the connection cannot be established.
     */
    public RDDIConnection(String configFile, final String address, IRDDIFactory rddiFactory) throws DTSLException
    {
        this(configFile, address, "", rddiFactory);
    }

    /**
     * Create an RDDIConnection for the specified connection address using the specified RDDI Probe type.
     * This method uses an instance of {@link com.belbelio.debug.dtsl.rddi.IRDDIFactory IRDDIFactory}
     * to establish the target connection.
     *
     * @param configFile the path to the RDDI configuration file to load
     * @param address    the in-scope connection address. Can be <code>null </code> in which case the address specified in the
     *                   configuration file is used.
     * @param probeName  The RDDI_HWID_PROBE_TYPE string for the required probe. Can be <code>null </code> to use the default.
     * @param rddiFactory The factory used to establish target connections.
     * @throws DTSLException if the connection cannot be established.
     */
    public RDDIConnection(String configFile, final String address, String probeName, IRDDIFactory rddiFactory) throws DTSLException
    {
        // With no library path or name the factory loads its default. An empty map stands in for
        // user items, so this path never stores null.
        init(configFile, address, null, null, new HashMap<>(), probeName, rddiFactory);
    }

    /**
     * Common initialization routine. Note that the events related to this instance are not initialized at this time.
     * 
     * @param configFile The path to the RDDI configuration file to load.
     * @param address The in-scope connection address. Can be <code>null</code> in which case the address specified in the
     *            configuration file is used.
     * @param rddiLibPath The RDDI library to load or <code>null</code> to use the default.
     * @param rddiLibrary File name of the RDDI library, or <code>null</code> to use the built in default.
     * @param userModifiableConfigItems properties which can be overriden by user. Can be <code>null</code>.
     * @param probeName The RDDI_HWID_PROBE type to be used. Can be <code>null</code> to indicate no specific preference.
     * @param rddiFactory The factory used to establish target connections.
     *
     * @throws DTSLException if the connection cannot be established.
     */
    private void init(String configFile, final String address, File rddiLibPath, String rddiLibrary,
        Map<String,String> userModifiableConfigItems, final String probeName, IRDDIFactory rddiFactory) throws DTSLException
    {
        // Fields are assigned before the try so the failure message below can name the address or
        // config file.
        m_ConfigFile         = configFile;
        m_ConnectionAddress  = address;
        m_UserModifiableConfigItems = userModifiableConfigItems;
        m_probeName          = probeName;

        try
        {
            // This check sits inside the try, so its error is also wrapped as
            // ROOT_CONNECTION_FAILED.
            if (configFile == null || configFile.isEmpty())
            {
                throw new DTSLException(Messages.CONNECTION_KEY_NOT_SPECIFIED);
            }

            // Open a connection to the target
            m_RDDI = rddiFactory.openRDDI(configFile, address, rddiLibPath, rddiLibrary, probeName);

            // Update connectionAddress if it was not specified
            if (m_ConnectionAddress == null)
            {
                // 256 is only the initial capacity. connAddrReqd is filled by the call but not
                // read here.
                StringBuilder connAddr = new StringBuilder(256);
                int[] connAddrReqd = new int[1];

                try
                {
                    m_RDDI.getConfigInfo().getConnectionString(connAddr, connAddrReqd);
                    m_ConnectionAddress = connAddr.toString();
                }
                catch (RDDIException e)
                {
                    // If RDDI cannot report the address, the config file path stands in, so the
                    // address is non-null after a successful init.
                    m_ConnectionAddress = m_ConfigFile;
                }
            }

            // A logging setup failure fails the whole connection, even though the RDDI handle was
            // opened.
            setupLogging();
        }
        catch (DTSLException e)
        {
            // Only DTSLException is caught here. The RDDIException from getConnectionString is
            // handled inline above.
            if (m_RDDI != null)
            {
                try
                {
                    m_RDDI.close();
                }
                catch (RDDIException closeEx)
                {
                    // Ignore this error, the original failure is reported
                }
                m_RDDI = null;
            }
            throw new DTSLException(Messages.ROOT_CONNECTION_FAILED.format(
                                        (m_ConnectionAddress != null) ? m_ConnectionAddress : m_ConfigFile), e);
        }
    }

    /**
     * Connect to the target and initialise communications.
     * 
     * @throws DTSLException if the connect operation fails.
     */
    public synchronized void connect() throws DTSLException
    {
        debugConnect();
    }

    /**
     * Disconnect communications and disconnect from the target.
     */
    public synchronized void disconnect()
    {
        // A second call does nothing, because m_RDDI is cleared below.
        if (m_RDDI != null)
        {
            // The debug session and event thread are torn down before the RDDI handle is closed.
            debugDisconnect();

            try
            {
                // A close error is ignored so that m_RDDI is still cleared.
                m_RDDI.close();
            }
            catch (RDDIException e)
            {
                // Ignore this error for now
            }

            m_RDDI = null;
        }
    }

    private void debugConnect() throws DTSLException
    {
        if (m_DebugConnected)
        {
            throw new DTSLException(Messages.ALREADY_CONNECTED.format(getConnectionAddress()));
        }

        try
        {
            // 8192 is only the initial capacity for the ICE info text. connect can fill it even
            // when it fails, and the code below relies on that.
            StringBuilder ICEInfo = new StringBuilder(8192);
            try
            {
                getDebug().connect("", null, ICEInfo, null);
            }
            catch (RDDIException rddiEx)
            {
                // Firmware diagnostics apply only when the RDDI description contains "RVI". Other
                // connections rethrow the error unchanged.
                if ( getRDDIInfo().contains( "RVI" ) )
                {
                    // With probe details available, outdated firmware is reported in preference to
                    // the raw error. If the firmware passes, the original error is rethrown below.
                    if ( ICEInfo.length() > 0 )
                    {
                        // check if issue may be with firmware
                        ICEFirmwareVersionCheck.checkFirmwareVersion(ICEInfo.toString());
                    }
                    else if ( rddiEx.getError() == 46 ) // unknown device
                    {
                        // Error 46 (unknown device) with no ICE info is reported as firmware too
                        // old, quoting the minimum version.
                        String probe = ICEFirmwareVersionCheck.findICEType(ICEInfo.toString());
                        final int[] ver = ICEFirmwareVersionCheck.getMinimumFirmwareVersion(probe);

                        throw new DTSLException(Messages.UNKNOWN_DEVICE_BAD_FIRMWARE.format(
                                ver[0],
                                ver[1],
                                ver[2]),
                                NativeLayer.wrapRDDIException(rddiEx));
                    }
                }
                // Every remaining case leaves with the original RDDIException, which the outer
                // catch wraps.
                throw rddiEx; // unhandled
            }

            // Set before the firmware check and event setup, so that debugDisconnect in the catch
            // below also ends the debug session.
            m_DebugConnected = true;
            m_ConnectionInfo = ICEInfo.toString();
            
            // Checked again on success, because a probe can connect while still running firmware
            // below the minimum.
            if ( getRDDIInfo().contains( "RVI" ) )
            {
                ICEFirmwareVersionCheck.checkFirmwareVersion(m_ConnectionInfo);
            }

            // establish RDDI events listener; an unsupported-operation error is not propagated
            try
            {
                // A new handler and thread are made on every connect. The thread runs before
                // callbacks are registered.
                m_EventHandler = new RDDIEventHandler();
                m_EventHandler.start();
                // Error 62 (not supported) is tolerated. The handler thread keeps running, but
                // observers receive nothing.
                getDebug().registerCallback(m_EventHandler);
            }
            catch (RDDIException e)
            {
                if( e.getError() != 62 ) // operation not supported
                {
                    throw e;
                }
            }

            m_Log.debug("Connected to " + m_ConnectionAddress +  ": " + ICEInfo.toString());
        }
        catch (RDDIException e)
        {
            // Undoes a partial connect: it stops the event thread and disconnects if the flag was
            // set.
            debugDisconnect();
            throw new DTSLException(Messages.ROOT_CONNECTION_FAILED.format(m_ConnectionAddress),
                                    NativeLayer.wrapRDDIException(e));
        }
        catch (DTSLException e)
        {
            debugDisconnect();
            throw e;
        }
    }

    private void debugDisconnect()
    {
        try
        {
            // stop joins the handler thread, so this waits for any event being delivered.
            if (m_EventHandler != null)
            {
                m_EventHandler.stop();
                m_EventHandler = null;
            }
        }
        catch (InterruptedException e)
        {
            m_Log.error(
                       new DTSLException(Messages.FAILED_TO_STOP_EVENT_THREAD, e)
            );
            // Restores the interrupt status. The debug disconnect below still runs.
            Thread.currentThread().interrupt();
        }

        if (m_DebugConnected)
        {
            try
            {
                getDebug().disconnect(0);
            }
            catch (DTSLException e)
            {
                // Disconnect errors are only logged, and the flag is cleared regardless.
                m_Log.error( new DTSLException(Messages.DISCONNECTION_ERROR.format(m_ConnectionAddress), e));
            }
            catch (RDDIException e)
            {
                m_Log.error( new DTSLException(Messages.DISCONNECTION_ERROR.format(m_ConnectionAddress),
                                        NativeLayer.wrapRDDIException(e)));
            }

            m_DebugConnected = false;
        }
    }

    /**
     * Returns an {@link com.belbelio.rddi.IDebug IDebug} implementation for this connection.
     * 
     * @return an {@link com.belbelio.rddi.IDebug IDebug} implementation
     * 
     * @throws DTSLException if no connection is available.
     */
    public IDebug getDebug() throws DTSLException
    {
        if (m_RDDI == null)
        {
            throw new DTSLException(Messages.NO_CONNECTION);
        }

        return m_RDDI.getDebug();
    }

    /**
     * Returns an {@link com.belbelio.rddi.ITrace ITrace} implementation for this connection.
     * 
     * @return an {@link com.belbelio.rddi.ITrace ITrace} implementation
     * 
     * @throws DTSLException if no connection is available.
     */
    public ITrace getTrace() throws DTSLException
    {
        if (m_RDDI == null)
        {
            throw new DTSLException(Messages.NO_CONNECTION);
        }

        return m_RDDI.getTrace();
    }

    /**
     * Returns an {@link com.belbelio.rddi.IStreamingTrace IStreamingTrace} implementation for this connection.
     * 
     * @return an {@link com.belbelio.rddi.IStreamingTrace IStreamingTrace} implementation
     * 
     * @throws DTSLException if no connection is available.
     */
    public IStreamingTrace getStreamingTrace() throws DTSLException
    {
        if (m_RDDI == null)
        {
            throw new DTSLException(Messages.NO_CONNECTION);
        }

        return m_RDDI.getStreamingTrace();
    }

    /**
     * Returns an {@link com.belbelio.rddi.IJTAG IJTAG} implementation for this connection.
     * 
     * @return an {@link com.belbelio.rddi.IJTAG IJTAG} implementation
     * 
     * @throws DTSLException if no connection is available.
     */
    public IJTAG getJTAG() throws DTSLException
    {
        if (m_RDDI == null)
        {
            throw new DTSLException(Messages.NO_CONNECTION);
        }

        return m_RDDI.getJTAG();
    }

    /**
     * Returns the {@link com.belbelio.rddi.IRDDI IRDDI} implementation for this connection.
     * 
     * @return the {@link com.belbelio.rddi.IRDDI IRDDI} implementation
     * 
     * @throws DTSLException if no RDDI connection is available.
     */
    public IRDDI getRDDI() throws DTSLException
    {
        if (m_RDDI == null)
        {
            throw new DTSLException(Messages.NO_CONNECTION);
        }

        return m_RDDI;
    }

    /**
     * Returns the location of the target connection that is in-scope for a debugger, generally this will be a URI in the
     * form {@code server://port:instance} .
     * 
     * @return the connection address in use to connect to the target.
     */
    public String getConnectionAddress()
    {
        // Normally non-null after init, because init substitutes the RDDI-reported address or the
        // config file.
        if (m_ConnectionAddress != null)
        {
            return m_ConnectionAddress;
        }

        // No specific connection address so the connection address is the address specified in the configuration file
        return m_ConfigFile;
    }

    /**
     * Returns the RDDI configuration file in use by the debugger.
     * 
     * @return the RDDI configuration file.
     */
    public String getConfigFile()
    {
        return m_ConfigFile;
    }

    /**
     * Returns any implementation-specific information about the RDDI target connection.
     * 
     * @return the RDDI information string.
     */
    public String getRDDIInfo()
    {
        // Computed once. If getVersion fails, whatever desc holds (possibly empty) is cached and
        // never retried. This requires m_RDDI to be set.
        if (m_RDDIDesc == null)
        {
            final int major[] = new int[1], minor[] = new int[1], build[] = new int[1];
            StringBuilder desc = new StringBuilder(256);

            // Log the version and description of the connection to RDDI server. Might be useful in failure
            // analysis.
            try
            {
                m_RDDI.getVersion(major, minor, build, desc);
                m_Log.debug("Using RDDI " + major[0] + "." + minor[0] + " (" + build[0] + "): " + desc.toString());
            }
            catch (RDDIException e)
            {
                m_Log.debug("Failed to get connection version information");
            }
            m_RDDIDesc = desc.toString();
        }
        return m_RDDIDesc;
    }

    /**
     * Null until the first successful connect. It keeps its value after disconnect.
     */
    public String getConnectionInfo()
    {
        return m_ConnectionInfo;
    }

    public Map<String,String> getUserModifiableConfigItems()
    {
        // Returns the stored map itself, which may be null.
        return m_UserModifiableConfigItems;
    }

    /**
     * Returns the probe name specified in RDDI HWID Probe
     *
     * @return the probe name
     */
    public String getProbeName()
    {
        return m_probeName;
    }

    /**
     * Adds an {@link IDebugObserver} to the connection's managed list of observers. The {@code observer} will be notified
     * of all events received from the target on this connection.
     * 
     * @param observer to be added to the list of observers.
     * 
     * @throws DTSLException if no RDDI connection is available.
     */
    public void addDebugEventObserver(IDebugObserver observer) throws DTSLException
    {
        // m_EventHandler is only created by connect(), so an unconnected handle has none.
        if (m_RDDI == null || m_EventHandler == null)
        {
            throw new DTSLException(Messages.NO_CONNECTION);
        }

        m_EventHandler.addEventObserver(observer);
    }

    /**
     * Removes an {@code observer} from the connection's managed list of observers.
     * 
     * @param observer to remove from the connection's list of observers
     * 
     * @throws DTSLException
     */
    public void removeDebugEventObserver(IDebugObserver observer) throws DTSLException
    {
        // Does nothing when not connected.
        if (m_EventHandler != null)
        {
            m_EventHandler.removeEventObserver(observer);
        }
    }

    /**
     * Attempt to tell RDDI we want to log information.
     * 
     * @throws DTSLException
     */
    private void setupLogging() throws DTSLException
    {
        try
        {
            // The level is fixed once at setup. Enabling debug logging later does not raise it.
            int logLevel = 2; // Show information too
            if (m_Log.isDebugEnabled())
            {
                logLevel = 4; // Show debugging too
            }

            m_RDDI.setLogCallback(RDDILogger.get(), logLevel);
        }
        catch (RDDIException e)
        {
            throw new DTSLException(
                                     Messages.ENABLE_LOGGING_FAILED.format(),
                                     NativeLayer.wrapRDDIException(e)
            );
        }
    }
}
