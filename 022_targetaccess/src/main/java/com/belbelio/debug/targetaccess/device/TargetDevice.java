/*
 * Adapts one DTSL device, reached through an RDDI root connection, into a debugger target
 * connection. connect opens the device connection, builds a TargetDeviceClientSynchronizer,
 * registers address spaces, publishes settings and obtains a license, and disconnect undoes this.
 * Afterwards the synchronizer serves as the memory, register, breakpoint, run-control and config
 * interface. Asynchronous RDDI events enter through processEvent and are acted on only while
 * CONNECTED: they become reset or symbol-query events, go to the synchronizer, or are passed to
 * message listeners. Device capability words are read lazily and used both as a bitmask that gates
 * the feature getters and as a cached capabilities tree. Shared state is guarded by three
 * monitors: this, the IConnection given to connect, and the device.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IFeatures;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.ConnectionType;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ConnectionLostEvent;
import com.belbelio.debug.core.interfaces.events.IEventSource;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.events.SymbolQueryEvent;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegisterCacheControl;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsGroup;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.settings.SettingsGroup;
import com.belbelio.debug.core.interfaces.signals.IVectorSupport;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv8;
import com.belbelio.debug.core.interfaces.target.capabilities.CapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.capabilities.CapabilityNode;
import com.belbelio.debug.core.interfaces.target.capabilities.CapabilityNotFoundException;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityNode;
import com.belbelio.debug.core.interfaces.target.connection.IConfig;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.connection.IReverseRun;
import com.belbelio.debug.core.interfaces.target.connection.IReverseStep;
import com.belbelio.debug.core.interfaces.target.connection.IRun;
import com.belbelio.debug.core.interfaces.target.connection.IStep;
import com.belbelio.debug.core.interfaces.target.connection.IStop;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMessageListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.rddi.IDebugObserver;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.components.IAddressSpaceProvider;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.configurations.options.IOptionChangeEvent;
import com.belbelio.debug.dtsl.configurations.options.IOptionObserver;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.dtsl.rddi.CapabilityUtils;
import com.belbelio.debug.dtsl.rddi.DeviceRegisterInfo;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.targetaccess.gdbserver.ToolkitProvider;
import com.belbelio.debug.targetaccess.targetabstraction.ITargetAbstraction;
import com.belbelio.debug.targetaccess.targetabstraction.TargetAbstractionFactory;
import com.belbelio.productconfig.DebuggerConfig;
import com.belbelio.productconfig.ILicenseGrant;
import com.belbelio.productconfig.LicenseException;
import com.belbelio.rddi.RDDI_CAP_ID;
import com.belbelio.rddi.RDDI_Event;
import com.belbelio.util.HexNumberHelper;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides target access to a DTSL device.
 */
public class TargetDevice implements ITargetConnection, IDebugObserver, IRDDIErrorHandler {

    /**
     * Lifecycle of one connection attempt. connect moves DISCONNECTED to CONNECTING to CONNECTED,
     * and disconnect takes any other state through DISCONNECTING back to DISCONNECTED.
     */
    private enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
    };

    private static Log m_log = LogFactory.getLog(TargetDevice.class);
    /**
     * Read through getConnectionState and isConnected under the lock on this. It is written in
     * connect and disconnect, and processEvent reads it while holding the connectable's lock.
     */
    private ConnectionState m_connectionState;
    private final IDevice m_device;
    private final IRootConnection m_rddi;
    /**
     * Created in connect only after doConnect has opened the device; set to null again in
     * disconnect. The getters that hand it out without a capability check return null outside a
     * connection.
     */
    private TargetDeviceClientSynchronizer m_synchronizer;
    /**
     * The IConnection passed to connect. Besides supplying the address factory, memory context and
     * event source, it is the monitor that connect, disconnect and processEvent lock on. It is
     * cleared after a failed connect and at the end of disconnect.
     */
    private IConnection m_connectable;
    /**
     * Built on the first getCapabilities call and then reused. Only getCapabilities assigns it, so
     * a later reconnect keeps the tree built for the earlier connection.
     */
    private CapabilitiesTree m_Capabilities;
    private ConnectionType m_connectionType;
    /**
     * Cached result of getDeviceDetails. It stays null when that call fails, so every later
     * getDeviceName call tries again.
     */
    private String m_deviceName = null;
    /**
     * Cached first word of the RDDI_CAP_DEV block. Zero doubles as "not yet read", so a failed
     * read or a device that reports zero is queried again on every call.
     */
    private int m_DeviceCapabilities = 0;
    private ITargetAbstraction m_targetAbstraction;
    /**
     * Held from the end of a successful connect until disconnect disposes it, which disconnect
     * does before any other step.
     */
    private ILicenseGrant m_licenseGrant;
    /**
     * Listeners for asynchronous device messages. Every access locks the set itself, and
     * disconnect empties it, so listeners must be added again after a reconnect.
     */
    private final Set<ITargetMessageListener> mTargetListeners = new HashSet<>();
    /**
     * Kept so that disconnect can unregister from the DTSL configuration the same observer object
     * that registerDTSLOptions registered.
     */
    private IOptionObserver m_optionsObserver;

    /**
     * Creates an instance of the TargetDevice class.
     *
     * @param rddiConn
     *            The RDDI connection implementation
     * @param device
     *            The device attached to the connection
     * @throws DebugException
     */
    public TargetDevice(IRootConnection rddiConn, IDevice device) throws DebugException {
        // Only stores its collaborators; nothing talks to the device until connect.
        m_connectionState = ConnectionState.DISCONNECTED;
        m_rddi = rddiConn;
        m_device = device;
    }

    /**
     * Gives the single connection-type name used for the license request when no features database
     * exists. The switch reads the field m_connectionType, which connect assigns before
     * obtainLicense runs, so the field and the argument hold the same value on that path.
     */
    @NonNull
    private String convertConnectionTypeToString(ConnectionType connectionType) throws ConnectionException {
        switch (m_connectionType) {
            case CADI:
                return "cadi";
            case GDB:
                return "gdbserver";
            case RVI:
                // RVI connections are split by the root connection's info text: if it contains
                // "RDDI DAP" the name is "cmsis-dap", otherwise "dstream".
                if (m_rddi.getConnectionInfo().contains("RDDI DAP")) {
                    return "cmsis-dap";
                } else {
                    return "dstream";
                }
            // COREDUMP and every type not listed above fall through to "snapshot".
            case COREDUMP:
            default:
                return "snapshot";
        }

    }

    /**
     * Obtain a licence for this connection.
     */
    @NonNull
    private ILicenseGrant obtainLicense(ConnectionProperties properties, ConnectionType connectionType, IArchitecture architecture) throws DebugException {
        // The license request needs a set of connection-type names. With a features database that
        // set is its full connection-type list; without one it holds just the one name from
        // convertConnectionTypeToString.
        IFeatures features = m_rddi.getFeatures();
        DebuggerConfig dc = new DebuggerConfig();
        ToolkitProvider tkp = new ToolkitProvider();

        Set<String> connTypeSet;

        if (features != null) {
            try {
                connTypeSet = new HashSet<>(features.getConnectionTypeList());
            } catch (ConfigDatabaseException e) {
                m_log.error(e);

                // A database read failure is logged and turned into a ConnectionException. connect
                // then catches it and runs disconnect.
                throw new ConnectionException(e.getFormattedMessage());
            }
        } else {
            // we don't have an unrestricted toolkit then fail
            if (dc.isToolkit()) {

                // With no features database, a toolkit configuration may only go on if the toolkit
                // provides an unrestricted platform set; otherwise the connection fails with
                // NO_FEATURES. A non-toolkit configuration skips this check.
                if (!tkp.providesUnrestrictedPlatformSet()) {
                    throw new ConnectionException(Messages.NO_FEATURES.format());
                }
            }


            connTypeSet = new HashSet<>();
            connTypeSet.add(convertConnectionTypeToString(connectionType));

        }

        ILicenseGrant licenseGrant = null;

        try {
            // An optional TOOLKIT connection property overrides the toolkit choice; when it is
            // absent the override passed on is null.
            String toolkitOverride = properties.contains(ConnectionProperties.TOOLKIT) ? (String)properties.getProperty(ConnectionProperties.TOOLKIT) : null;

            // Whether the architecture is ARMv8 is sent as a flag. The architecture comes from the
            // target abstraction, so this must run after connect has created it.
            boolean isV8 = architecture instanceof ArchitectureARMv8;
            licenseGrant = dc.obtainLicenseGrant(connTypeSet, isV8, toolkitOverride);

        } catch (LicenseException le) {
            // A license refusal becomes a ConnectionException carrying the localized license
            // message.
            throw new ConnectionException(Messages.LICENSE_ERROR.format(le.getLocalizedMessage()));
        }


        // Each grant warning is logged unless the environment variable
        // JUNIT_REMOVE_LICENSE_WARNINGS is set; any value, even an empty one, suppresses them.
        if (System.getenv("JUNIT_REMOVE_LICENSE_WARNINGS") == null) {
            for (String warning : licenseGrant.getWarnings()) {
                m_log.warn(Messages.LICENSE_WARNING, warning);
            }
        }


        return licenseGrant;
    }

    /**
     * Order matters here. The state moves to CONNECTING, doConnect opens the device, then the
     * synchronizer, address spaces and capability checks are set up, and the state moves to
     * CONNECTED before settings and the license. A failure in doConnect is rolled back by hand,
     * because the device was never opened. Any later DebugException, a license refusal included,
     * runs a full disconnect and is rethrown.
     */
    public void connect(@NonNull ConnectionProperties properties, @NonNull IConnection connectable) throws DebugException, TargetException {
        m_log.debug("Connecting: " + properties.toString());

        if (connectable == null) {
            m_log.debug("IConnection for TargetDevice.connect() was null");
            throw new ConnectionException(Messages.INVALID_CONNECTION_PARAMETERS.format(m_device.getName()));
        }

        // Any state other than DISCONNECTED is refused, so an instance still CONNECTING or
        // DISCONNECTING also raises ALREADY_CONNECTED.
        if (getConnectionState() != ConnectionState.DISCONNECTED) {
            throw new ConnectionException(Messages.ALREADY_CONNECTED.format(m_device.getName()));
        }

        synchronized (this) {
            m_connectionState = ConnectionState.CONNECTING;
            m_connectable = connectable;
        }

        // Holding the connectable's monitor for the whole setup makes processEvent and disconnect,
        // which lock the same object, wait until connect has finished or failed.
        synchronized (m_connectable) {
            m_connectionType = m_rddi.getConnectionType();
            // getName reads m_connectionType to pick the core dump name, so the type has to be
            // assigned on the line above before this call.
            m_targetAbstraction = TargetAbstractionFactory.createTargetAbstraction(m_connectionType, m_rddi.getCoreDefinition(), getDeviceName(), getName());

            try {
                doConnect();
            } catch (DebugException e) {
                // doConnect has already removed its own registrations on failure, so only the
                // fields set earlier in connect need resetting; calling disconnect here would try
                // to close a device that never opened.
                synchronized (this) {
                    m_connectionState = ConnectionState.DISCONNECTED;
                }
                m_connectable = null;
                m_targetAbstraction = null;
                throw e;
            }
            try {
                // This may be null, because getTargetRegisterInfo logs a read failure and returns
                // null rather than throwing.
                DeviceRegisterInfo regInfo = getTargetRegisterInfo();

                m_synchronizer = new TargetDeviceClientSynchronizer(m_device, m_connectable, m_connectionType, m_targetAbstraction, m_rddi.getCoreDefinition(), regInfo,
                        this);
                // The synchronizer is passed for both accessor parameters, so the abstraction's
                // reads and writes both go through it.
                m_targetAbstraction.setTargetAccessors(m_synchronizer, m_synchronizer);
                m_targetAbstraction.tellPhysicalAddressCaps(deviceSupportsPhysicalAddresses());
                // Address spaces from the target abstraction go into the factory first, then any
                // the DTSL device declares, so the list handed to the core definition below holds
                // both.
                setupAddressSpaces();
                setupAddressSpacesFromDTSL();
                // Each link of the chain is checked so that a connectable with no address factory,
                // or a factory with no space list, simply leaves the core definition unchanged.
                if (m_rddi.getCoreDefinition() != null
                        && m_connectable != null
                        && connectable.getAddressFactory() != null
                        && connectable.getAddressFactory().getAddressSpaces() != null) {
                    m_rddi.getCoreDefinition().setAddressSpaces(connectable.getAddressFactory().getAddressSpaces());
                }
                // This second read replaces the register info given to the synchronizer's
                // constructor, once all address spaces are registered.
                m_synchronizer.forceRegisterRefresh(getTargetRegisterInfo()); // refresh after setting up address spaces
                // The memory and breakpoint checks run only when the device capability word has
                // the matching bit (2 and 0x10).
                if (providesMemoryAccess()) {
                    m_synchronizer.checkMemoryCapabilities();
                }
                if (providesBreakpointSupport()) {
                    m_synchronizer.checkBreakpointSupport();
                }
                // The state is set without the lock on this, but the connectable's lock is still
                // held, so processEvent cannot act on the new state until connect returns.
                m_connectionState = ConnectionState.CONNECTED;

                // For core dumps the synchronizer's sendFakeStopEvent is called right after the
                // state becomes CONNECTED. Its DebugException is swallowed so the connection still
                // completes.
                if (ConnectionType.COREDUMP.equals(m_connectionType)) {
                    try {
                        m_synchronizer.sendFakeStopEvent();
                    } catch (DebugException ex) {
                        // ignore
                    }
                }

                // publishSettings catches its own DebugException, so a settings failure never
                // undoes the connection.
                publishSettings(properties);

                // The license comes last. A refusal reaches the catch below, which tears the
                // just-opened connection down again.
                m_licenseGrant = obtainLicense(properties, m_connectionType, getArchitecture());

            } catch (DebugException e) {
                // undo the connection attempt
                try {
                    // The state is no longer DISCONNECTED at this point, so disconnect really
                    // closes the device and unregisters. Its own failure is dropped so that the
                    // original exception is the one rethrown.
                    disconnect();
                } catch (DebugException de) {
                    // Ignore this exception
                }
                throw e;
            }
        }
        m_log.debug("Connected " + getName());
    }

    /**
     * Exposes the device's and the root connection's CONFIG_ITEMS as settings in a "debug-agent"
     * group, then registers the DTSL options. A DebugException at any step skips all later steps,
     * the DTSL options included.
     */
    private void publishSettings(ConnectionProperties properties) {
        try {
            IConfig config = getConfig();
            // Device-level items are asked for in the context of the first execution context the
            // synchronizer lists.
            IExecutionContext execContext = getExecutionContextSupport().listExecutionContexts().get(0);
            List<String> devConfigItems = getConfigItems(config, execContext);
            // System-level items come from the root connection used as an IConfig, with a null
            // execution context.
            List<String> sysConfigItems = getConfigItems(m_rddi, null);

            if (!devConfigItems.isEmpty() || !sysConfigItems.isEmpty()) {
                // The group is created and attached only when items exist and a settings registry
                // was supplied; otherwise the items are left unpublished.
                if (properties.contains(ConnectionProperties.SETTINGS_REGISTRY)) {
                    ISettingsRegistry registery;
                    registery = properties.getProperty(ConnectionProperties.SETTINGS_REGISTRY);
                    ISettingsGroup group = new SettingsGroup(registery, "debug-agent");
                    registery.getRootGroup().addChildGroup(group);

                    addConfigItems(devConfigItems, config, group);
                    addConfigItems(sysConfigItems, m_rddi, group);
                }
            }

            // DTSL options are registered whether or not any config items were found.
            registerDTSLOptions(properties);

        } catch (DebugException e) {
            // ignore
        }
    }

    /**
     * Each DTSL option value becomes a DTSLOptionSetting in a "dtsl-options" group. Whether or not
     * values exist, an observer that logs every option change is registered on the configuration.
     */
    private void registerDTSLOptions(ConnectionProperties properties) throws DebugException, PropertyException {
        ISettingsRegistry registry;
        registry = properties.getProperty(ConnectionProperties.SETTINGS_REGISTRY);
        ISettingsGroup group = new SettingsGroup(registry, "dtsl-options");
        IConfiguration config = m_rddi.getDTSLConfiguration();

        if (config != null) {
            Map<String, String> optionValues = config.getOptionValues();


            if (optionValues != null) {

                for (Map.Entry<String, String> entry : optionValues.entrySet()) {
                    ISetting setting = new DTSLOptionSetting(entry.getKey(), config, entry.getValue());
                    group.addChildSetting(setting);
                }

                // The group is attached only after it is filled, and only when the value map is
                // non-null.
                registry.getRootGroup().addChildGroup(group);
            }

            // The observer is created and registered even when the value map was null. The field
            // keeps it for disconnect.
            m_optionsObserver = new IOptionObserver() {

                public void notify(List<IOptionChangeEvent> events) {

                    // The list form passes each event to the single-event form, so both paths log
                    // the same way.
                    for (IOptionChangeEvent e : events) {
                        notify(e);
                    }

                }

                public void notify(IOptionChangeEvent event) {
                    m_log.info(Messages.DTSL_OPTION_VALUE_CHANGED.format(event.getOption().getPath(), event.getValue()));
                }
            };

            config.registerOptionsObserver(m_optionsObserver);
        }
    }

    /**
     * CONFIG_ITEMS is one newline-separated string, and empty lines are dropped. For example
     * "A\n\nB\n" splits to ["A", "", "B"] and yields [A, B]. A null value gives an empty list, and
     * a DebugException gives the immutable empty list.
     */
    private List<String> getConfigItems(IConfig config, IExecutionContext execContext) {
        try {
            List<String> cfgItems = new ArrayList<>();
            String configItems = config.getConfig(execContext, "CONFIG_ITEMS");

            if (configItems != null) {
                String[] lines = configItems.split("\n");

                for (String cfgItem : lines) {
                    if (!cfgItem.isEmpty()) {
                        cfgItems.add(cfgItem);
                    }
                }

                return cfgItems;
            } else {
                return cfgItems;
            }
        } catch (DebugException e) {
            return Collections.emptyList();
        }
    }

    /**
     * The item named AT_ENTRY gets the dedicated AtEntrySetting; every other name gets a
     * ConfigSetting bound to that name on the same config.
     */
    private void addConfigItems(List<String> configItems, IConfig config, ISettingsGroup group) throws SettingsException {
        for (String name : configItems) {
            ISetting setting;

            if (name.equals("AT_ENTRY")) {
                setting = new AtEntrySetting(config);
            } else {
                setting = new ConfigSetting(config, name);
            }

            group.addChildSetting(setting);
        }
    }

    /**
     * Physical-address support is read from bit 0x80 of the first word of the RDDI_CAP_MEM block.
     * An empty block, which is what a failed read returns, gives false.
     */
    private boolean deviceSupportsPhysicalAddresses() {
        int[] memcaps = getCapabilitiesBlock(RDDI_CAP_ID.RDDI_CAP_MEM);

        if (memcaps.length > 0) {
            if ((memcaps[0] & 0x80) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * The debug-event observer and the target-connection registration are set up before openConn,
     * and both are undone if any step throws DTSLException. The device monitor is held throughout
     * so that no other device call interleaves.
     */
    private void doConnect() throws FeatureNotSupportedException, DebugException {
        m_log.debug("Opening connection to device " + m_device.getName());
        synchronized (m_device) {
            try {
                // register interest in debug event callbacks
                m_device.addDebugEventObserver(this);
                m_rddi.registerTargetConnection(m_device.getID(), this);
                // Single-element arrays act as out-parameters for the connection ID and version,
                // and the StringBuilder receives any message text from the device.
                int[] id = new int[1];
                int[] ver = new int[1];
                StringBuilder msg = new StringBuilder(1024);
                m_device.openConn(id, ver, msg);

                // Now have valid device-connection ID
                m_log.debug("Connected to device " + m_device.getName() + ", id = " + HexNumberHelper.toHexString(id[0]) + ", ver = " + ver[0]);
                // A non-empty message is logged as a license warning only when it contains "v6.8";
                // any other message text is not reported.
                if (msg.length() > 0) {
                	String warningMsg = msg.toString();
                	if (warningMsg.contains("v6.8")) {
                		// warning message specific to v6.8
                		m_log.warn(Messages.LICENSE_WARNING, msg.toString());
                	}
                }

            } catch (DTSLException e) {
                // An error while removing the observer is ignored so that
                // unregisterTargetConnection still runs before the failure is reported as a
                // ConnectionException.
                try {
                    // remove interest in debug event callbacks
                    m_device.removeDebugEventObserver(this);
                } catch (DTSLException ex) {
                    // ignore
                }
                m_rddi.unregisterTargetConnection(m_device.getID());
                throw new ConnectionException(Messages.CONNECTION_FAILED.format(m_device.getName()), e);
            }
        }
    }

    /**
     * When the connectable has no address factory, the abstraction's address spaces are not
     * registered at all.
     */
    private void setupAddressSpaces() throws FeatureNotSupportedException, DebugException {
        IAddressFactory factory = m_connectable.getAddressFactory();

        if (factory != null) {
            for (IAddressSpace addressSpace : m_targetAbstraction.getAddressSpaces()) {
                factory.addAddressSpace(addressSpace);
            }
        }
    }

    /**
     * Only devices that implement IAddressSpaceProvider contribute here. Each DTSL space is
     * wrapped in a RuntimeAddressSpace and registered, and its whole range from the zero address
     * to the maximum address is put in the memory context's region table as little-endian.
     */
    private void setupAddressSpacesFromDTSL() throws FeatureNotSupportedException, DebugException {
        IAddressFactory factory = m_connectable.getAddressFactory();

        if (factory != null && m_device instanceof IAddressSpaceProvider) {
            IAddressSpaceProvider addressSpaceProvider = (IAddressSpaceProvider) m_device;
            List<com.belbelio.debug.dtsl.interfaces.IAddressSpace> dtslAddressSpaces = addressSpaceProvider.getAddressSpaces();

            for (com.belbelio.debug.dtsl.interfaces.IAddressSpace dtslSpace : dtslAddressSpaces) {
                RuntimeAddressSpace space = new RuntimeAddressSpace(dtslSpace);
                factory.addAddressSpace(space);
                IAddressRange range = AddressRangeFactory.getAddressRange(space.getZeroAddress(), space.getMaxAddress());
                RegionTableProperties properties = new RegionTableProperties();
                properties.setProperty(RegionTableProperties.BYTE_ORDER, ByteOrder.LE);
                m_connectable.getMemoryContext().getRegionTable().insert(range, properties);
            }
        }
    }

    @Override
    public void disconnect() throws DebugException, TargetException {
        if (m_licenseGrant != null) {
            m_licenseGrant.dispose();
            m_licenseGrant = null;
        }

        if (getConnectionState() != ConnectionState.DISCONNECTED) {
            synchronized (m_connectable) {
                m_connectionState = ConnectionState.DISCONNECTING;

                // The options observer is removed before the device is closed, while m_rddi still
                // offers the configuration it was registered with.
                IConfiguration config = m_rddi.getDTSLConfiguration();

                if (config != null && m_optionsObserver != null) {
                    config.unregisterOptionsObserver(m_optionsObserver);
                }

                synchronized (mTargetListeners) {
                    mTargetListeners.clear();
                }

                m_log.debug("TargetDevice.disconnect() called " + getName());
                try {
                    // The event observer is removed before closeConn so no further callbacks reach
                    // this object. A DTSLException is only logged, so the state still ends as
                    // DISCONNECTED.
                    synchronized (m_device) {
                        // first remove interest in debug event callbacks
                        m_device.removeDebugEventObserver(this);
                        m_rddi.unregisterTargetConnection(m_device.getID());
                        m_device.closeConn();
                    }
                } catch (DTSLException e) {
                    m_log.warn(Messages.DISCONNECTION_FAILED.format(getName()), e);
                }
                // Once this is null, the getters that return the synchronizer unchecked yield null
                // until the next connect.
                m_synchronizer = null;

                m_log.debug("TargetDevice.disconnect() finished");
                m_connectionState = ConnectionState.DISCONNECTED;
            }
        }
        m_connectable = null;
        m_targetAbstraction = null;
    }

    public String getID() {
        // The numeric device ID rendered in decimal.
        return Integer.toString(m_device.getID());
    }

    @Override
    public synchronized String getName() {
        String name = m_device.getName();
        if (ConnectionType.COREDUMP.equals(m_connectionType)) {
            name = Messages.CORE_DUMP_NAME.getLocalisedValue();
        }
        return name;
    }

    /**
     * A successful lookup is cached. On failure the localized UNKNOWN_DEVICE text with the device
     * ID is returned, and the cache stays empty so the next call tries again.
     */
    public String getDeviceName() {
        if (m_deviceName == null) {
            StringBuilder name = new StringBuilder(100);
            StringBuilder options = new StringBuilder(2048);
            try {

                m_device.getDeviceDetails(name, options);

                m_deviceName = name.toString();
            } catch (DTSLException e) {
                m_log.warn(Messages.FAILED_TO_GET_DETAILS_FOR_DEVICE.format(m_device.getName()), e);
                return Messages.UNKNOWN_DEVICE.format(m_device.getID()).getLocalisedValue();
            }
        }

        return m_deviceName;
    }

    /**
     * Depends on the target abstraction, which exists only from the start of connect until
     * disconnect or a failed connect clears it.
     */
    public IArchitecture getArchitecture() throws DebugException {
        return m_targetAbstraction.getArchitecture();
    }

    /**
     * Each provides method tests one bit of the cached RDDI_CAP_DEV word: 1 for registers, 2 for
     * memory, 4 for run control, 0x10 for breakpoints. A word of 0x17, for example, enables all
     * four.
     */
    boolean providesMemoryAccess() {
        if ((getDeviceCapabilties() & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }

    boolean providesRegisterAccess() {
        if ((getDeviceCapabilties() & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    boolean providesBreakpointSupport() {
        if ((getDeviceCapabilties() & 0x10) != 0) {
            return true;
        } else {
            return false;
        }
    }

    boolean providesRunControl() {
        if ((getDeviceCapabilties() & 4) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same bit 4 as providesRunControl, so both always give the same answer.
     */
    boolean providesExecutionContextSupport() {
        if ((getDeviceCapabilties() & 4) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The gated getters return the one synchronizer when the capability bit is set, and otherwise
     * throw FeatureNotSupportedException naming the interface that was asked for.
     */
    public IBreakpointSupport getBreakpointSupport() throws FeatureNotSupportedException {
        if (providesBreakpointSupport()) {
            return m_synchronizer;
        } else {
            throw new FeatureNotSupportedException(IBreakpointSupport.class, this.getClass());
        }
    }

    /**
     * Signal (vector) support is gated by the breakpoint bit 0x10; no separate bit is read for it.
     */
    public IVectorSupport getSignalSupport() throws FeatureNotSupportedException {
        if (providesBreakpointSupport()) {
            return m_synchronizer;
        } else {
            throw new FeatureNotSupportedException(IVectorSupport.class, this.getClass());
        }
    }

    public ITargetMemoryAccess getMemoryAccess() throws FeatureNotSupportedException {
        if (providesMemoryAccess()) {
            return m_synchronizer;
        } else {
            throw new FeatureNotSupportedException(ITargetMemoryAccess.class, this.getClass());
        }
    }

    public IRegisterProvider getRegisterProvider() throws FeatureNotSupportedException {
        if (providesRegisterAccess()) {
            return m_synchronizer;
        } else {
            throw new FeatureNotSupportedException(IRegisterProvider.class, this.getClass());
        }
    }

    public IRegisterCacheControl getRegisterCacheControl() throws FeatureNotSupportedException {
        if (providesRegisterAccess()) {
            return m_synchronizer;
        } else {
            throw new FeatureNotSupportedException(IRegisterCacheControl.class, this.getClass());
        }
    }

    public IReset getResetControl() throws FeatureNotSupportedException {
        if (providesRunControl()) {
            return m_synchronizer;
        } else {
            throw new FeatureNotSupportedException(IReset.class, this.getClass());
        }
    }

    public IStep getStepControl() throws FeatureNotSupportedException {
        if (providesRunControl()) {
            return m_synchronizer;
        } else {
            throw new FeatureNotSupportedException(IStep.class, this.getClass());
        }
    }

    public IStop getStopControl() throws FeatureNotSupportedException {
        if (providesRunControl()) {
            return m_synchronizer;
        } else {
            throw new FeatureNotSupportedException(IStop.class, this.getClass());
        }
    }

    public IRun getRunControl() throws FeatureNotSupportedException {
        if (providesRunControl()) {
            return m_synchronizer;
        } else {
            throw new FeatureNotSupportedException(IRun.class, this.getClass());
        }
    }

    /**
     * This getter and the three below it check no capability bit and return the synchronizer as it
     * is, which is null when not connected.
     */
    public IReverseRun getReverseRunControl() throws FeatureNotSupportedException {
        return m_synchronizer;
    }

    public IReverseStep getReverseStepControl() throws FeatureNotSupportedException {
        return m_synchronizer;
    }

    public IExecutionContextSupport getExecutionContextSupport() throws FeatureNotSupportedException {
        return m_synchronizer;
    }

    public IConfig getConfig() throws FeatureNotSupportedException {
        return m_synchronizer;
    }

    /**
     * Obtain a flash programmer from the RDDI interface.
     *
     * @return an implementation of the flash programmer interface
     * @throws DebugException
     *             if the interface was not successfully obtained
     */
    public IFlashProgrammer getFlashProgrammer(IFlashClient client) throws DebugException {
        // A null programmer from the root connection is reported as FeatureNotSupportedException
        // rather than returned.
        IFlashProgrammer programmer = m_rddi.getFlashProgrammer(client);

        if (programmer == null) {
            throw new FeatureNotSupportedException(Messages.FLASH_PROGRAMMING_NOT_SUPPORTED);
        }

        return programmer;
    }

    /**
     * Reads the first word of the RDDI_CAP_DEV block under the device monitor. On DTSLException,
     * handleRDDIError runs after that monitor is released, the failure is logged and 0 is
     * returned, so the next call reads again.
     */
    private int getDeviceCapabilties() {
        if (m_DeviceCapabilities == 0) {
            try {
                synchronized (m_device) {
                    int[] capData = CapabilityUtils.getCapabilitiesBlock(m_device, RDDI_CAP_ID.RDDI_CAP_DEV, 3);
                    m_DeviceCapabilities = capData[0];
                }
            } catch (DTSLException e) {
                handleRDDIError(e);
                m_log.warn(Messages.FAILED_TO_GET_CAPABILITIES_FOR_DEVICE.format(m_device.getName()), e);
            }
        }
        return m_DeviceCapabilities;
    }

    /*
     * Receives asynchronous events from the device; they are only handled while connected.
     */
    public void processEvent(RDDI_Event event) {
        // The field is copied once into a local so that the monitor and the null check refer to
        // the same object even if disconnect clears the field meanwhile. A null value means no
        // connection, and the event is dropped.
        IConnection connectable = m_connectable;
        if (connectable == null) {
            return;
        }
        synchronized (connectable) {
            // While connect or disconnect holds this monitor, events wait for it. Once they get
            // it, only those that find the state CONNECTED are handled; the others are silently
            // dropped.
            switch (m_connectionState) {
                case CONNECTED:
                    handleEvent(event);
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Only called if we are in connected state
     */
    private void handleEvent(RDDI_Event event) {
        // Messages go to listeners or become reset events, processor state changes go to the
        // synchronizer, resets become ResetEvents, and symbol requests become SymbolQueryEvents.
        // Every other event type is ignored.
        switch (event.getEventType()) {
            case RDDI_ASYNC_MESSAGE: // a message from the device
                // The bytes are decoded with the platform default charset and trimmed before any
                // text check.
                String msg = new String(event.getMessageData()).trim();
                // A message starting with "Target has been reset" is turned into a ResetEvent and
                // is not passed to listeners.
                if (msg.startsWith("Target has been reset")) {
                    sendResetEvent();
                } else {
                    synchronized (mTargetListeners) {
                        for (ITargetMessageListener listener : mTargetListeners) {
                            // An empty message, for example one that was only whitespace before
                            // trimming, is not delivered to any listener.
                            if (!msg.isEmpty()) {
                                listener.observeMessage(msg);
                            }
                        }
                    }
                }
                break;
            case RDDI_PROC_STATE_STOPPED:
            case RDDI_PROC_STATE_RUNNING:
            case RDDI_STOP_FAILED:
            case RDDI_PROC_STATE_UNKNOWN:
            case RDDI_HELD_IN_RESET:
            case RDDI_PROCESS_TERMINATED:
            case RDDI_POWERED_DOWN:
            case RDDI_SESSION_PAUSE:
                // Without the run-control bit there is no synchronizer path for state events, so
                // they are dropped.
                if (providesRunControl()) { // otherwise ignore it
                    m_synchronizer.processStateEvent(event);
                }
                break;
            case RDDI_PROC_RESET:
                sendResetEvent();
                break;
            // The payload is a comma-separated list of names that the client is asked to resolve.
            case RDDI_RESOLVE_SYMBOLS:
                Set<String> symbols = makeSymbolList(event.getMessageData());
                sendSymbolsEvent(symbols);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when there is no connectable or the connectable reports event sources as
     * unsupported, so callers skip sending.
     */
    private IEventSource getEventSource() {
        // first try any EventSource from the connectable
        IEventSource source = null;

        if (m_connectable != null) {
            try {
                source = m_connectable.getEventSource();
            } catch (FeatureNotSupportedException e) {
                // ignore it
            }
        }
        return source;
    }

    /**
     * The event carries the connectable and the synchronizer's current execution context. It may
     * run while the connectable's monitor is held by processEvent, and it then also takes this.
     */
    synchronized void sendResetEvent() {
        IEventSource s = getEventSource();
        if (s != null) {
            try {
                s.sendEvent(new ResetEvent(m_connectable, m_synchronizer.getCurrentExecutionContext()));
            } catch (DebugException e) {
                m_log.error(e);
            }
        }
    }

    /**
     * Splits on commas into a set, so duplicates collapse and trailing empty fields vanish. For
     * example "main,foo,main" gives {main, foo}, while "a,,b" also keeps an empty name. Null data
     * gives an empty set.
     */
    public Set<String> makeSymbolList(byte[] messageData) {
        HashSet<String> list = new HashSet<>();

        if (messageData != null) {
            String symStr = new String(messageData);
            String[] symbols = symStr.split(",");

            for (String symbol : symbols) {
                list.add(symbol);
            }
            return list;
        } else {
            return list;
        }
    }

    /**
     * Needs an RDDI_CAP_EXE block of at least 9 words and reads the reset flags from word 3. Bit 2
     * adds a hardware-reset branch whose allow-reset-running leaf is true, and bit 0x10000 adds an
     * application-restart branch whose leaf is false. So 0x10002 adds both, and 0 adds only the
     * empty reset-options branch.
     */
    private void addResetOptions(CapabilityNode<?> root) {
        int[] data = getCapabilitiesBlock(RDDI_CAP_ID.RDDI_CAP_EXE);

        if (data.length >= 9) { // Then we have some options to examine
            int resetOptions = data[3];
            CapabilityNode<Boolean> resetOptionsBranch = root.addBranch(ConnectionCapabilities.EXECUTION_RESET_OPTIONS, Messages.CAPABILITY_NAME_RESET_OPTIONS,
                    Messages.CAPABILITY_DESC_RESET_OPTIONS, true);

            boolean hasHWReset = (resetOptions & 2) != 0;

            if (hasHWReset) {
                CapabilityNode<Boolean> hwReset = resetOptionsBranch.addBranch(ConnectionCapabilities.SUPPORT_HW_RESET, Messages.CAPABILITY_NAME_HARDWARE_RESET,
                        Messages.CAPABILITY_DESC_HARDWARE_RESET, true);
                hwReset.addLeaf(ConnectionCapabilities.ALLOW_RESET_RUNNING, Messages.CAPABILITY_NAME_ALLOW_RESET_RUNNING, Messages.CAPABILITY_DESC_ALLOW_RESET_RUNNING,
                        true, true);
            }

            boolean hasAppRestart = (resetOptions & 0x10000) != 0;

            if (hasAppRestart) {
                CapabilityNode<Boolean> appRestart = resetOptionsBranch.addBranch(ConnectionCapabilities.SUPPORT_APP_RESTART, Messages.CAPABILITY_NAME_APP_RESET,
                        Messages.CAPABILITY_DESC_APP_RESET, true);
                appRestart.addLeaf(ConnectionCapabilities.ALLOW_RESET_RUNNING, Messages.CAPABILITY_NAME_ALLOW_RESET_RUNNING, Messages.CAPABILITY_DESC_ALLOW_RESET_RUNNING,
                        true, false);
            }
        }
    }

    /**
     * Needs an RDDI_CAP_BRK block of at least 5 words, with flags in word 0 and hardware details
     * in word 1. Flags 0x3 with details 0x6, for example, give software and hardware breaks true,
     * process breaks false, and both data-address and execution-address hardware leaves true.
     */
    private void addBrkCapabilities(CapabilityNode<?> root, boolean brksAvailableRunning) {
        int[] data = getCapabilitiesBlock(RDDI_CAP_ID.RDDI_CAP_BRK);

        if (data.length >= 5) { // Then we have some options to examine
            int brkFlags = data[0];
            int brkHWCaps = data[1];
            CapabilityNode<Boolean> brkCaps = root.addBranch(ConnectionCapabilities.BREAKPOINT_CAPABILITIES, Messages.CAPABILITY_NAME_BREAKPOINT_CAPABILITIES,
                    Messages.CAPABILITY_DESC_BREAKPOINT_CAPABILITIES, true);

            // Software breaks
            boolean swBreakSupported = (brkFlags & 1) != 0;

            brkCaps.addLeaf(ConnectionCapabilities.SUPPORT_SW_BREAK, Messages.CAPABILITY_NAME_SW_BREAK, Messages.CAPABILITY_DESC_SW_BREAK, true, swBreakSupported);

            // Hardware breaks
            {
                boolean hwBreakSupported = (brkFlags & 2) != 0;

                brkCaps.addLeaf(ConnectionCapabilities.SUPPORT_HW_BREAK, Messages.CAPABILITY_NAME_HW_BREAK, Messages.CAPABILITY_DESC_HW_BREAK, true, hwBreakSupported);

                if (hwBreakSupported) {
                    // Whether hardware and process breakpoints may be set while running comes from
                    // the caller, which reads it from the running-blocks word of the RDDI_CAP_DEV
                    // block.
                    brkCaps.addLeaf(ConnectionCapabilities.ALLOW_HARDWARE_BREAKPOINT_RUNNING, Messages.CAPABILITY_NAME_HW_BREAK_EXEC, Messages.CAPABILITY_DESC_HW_BREAK_EXEC,
                            true, brksAvailableRunning);

                    CapabilityNode<Boolean> hwCaps = brkCaps.addBranch(ConnectionCapabilities.HW_BREAKPOINT_CAPABILITIES, Messages.CAPABILITY_NAME_HW_BREAK_CAPS,
                            Messages.CAPABILITY_DESC_HW_BREAK_CAPS, true);

                    hwCaps.addLeaf(ConnectionCapabilities.BREAK_CAP_HW_DADDR, Messages.CAPABILITY_NAME_HW_BREAK_DATA_ADDR, Messages.CAPABILITY_DESC_HW_BREAK_DATA_ADDR, true,
                            (brkHWCaps & 2) != 0);
                    hwCaps.addLeaf(ConnectionCapabilities.BREAK_CAP_HW_EXEC, Messages.CAPABILITY_NAME_HW_BREAK_EXEC_ADDR, Messages.CAPABILITY_DESC_HW_BREAK_EXEC_ADDR, true,
                            (brkHWCaps & 4) != 0);
                }
            }

            // Process (agent-assisted) breakpoints caps
            {
                boolean procBreakSupported = (brkFlags & 4) != 0;

                brkCaps.addLeaf(ConnectionCapabilities.SUPPORT_PROC_BREAK, Messages.CAPABILITY_NAME_PROC_BREAK, Messages.CAPABILITY_DESC_PROC_BREAK, true, procBreakSupported);

                if (procBreakSupported) {
                    brkCaps.addLeaf(ConnectionCapabilities.ALLOW_PROC_BREAK_RUNNING, Messages.CAPABILITY_NAME_PROC_BREAK_EXEC, Messages.CAPABILITY_DESC_PROC_BREAK_EXEC,
                            true, brksAvailableRunning);
                }
            }
        }
    }

    /**
     * Any DTSLException gives an empty array; callers detect this through their length checks.
     * Unlike getDeviceCapabilties, it neither locks the device nor passes the error to
     * handleRDDIError.
     */
    private int[] getCapabilitiesBlock(RDDI_CAP_ID blockID) {
        try {
            return CapabilityUtils.getCapabilitiesBlock(m_device, blockID, 0x100);
        } catch (DTSLException e) {
            return new int[] {};
        }
    }

    /**
     * Word 0 of RDDI_CAP_DEV lists the blocks the device supports, and word 1 those usable while
     * running. If the read fails, the array is empty and indexing it throws. The broad catch
     * absorbs that, leaving the tree without reset or breakpoint branches.
     */
    private void addCapabilityBlocks(CapabilitiesTree tree) {
        CapabilityNode<?> root = tree.getModifiableRoot();

        try {
            int[] pBlockData = null;

            pBlockData = getCapabilitiesBlock(RDDI_CAP_ID.RDDI_CAP_DEV);

            int supportedBlocks = pBlockData[0];
            int supportedBlocksRunning = pBlockData[1];

            if ((supportedBlocks & 4) != 0) { // Then we have execution control
                addResetOptions(root);
            }

            if ((supportedBlocks & 0x10) != 0) { // breakpoint info
                boolean brksAvailableRunning = (supportedBlocksRunning & 0x10) != 0;
                addBrkCapabilities(root, brksAvailableRunning);
            }

        } catch (Exception e) {
            // ignore missing or incomplete capability data
        }
    }

    /**
     * Synchronized on this, so concurrent first calls build the tree only once; every later call
     * returns the cached tree.
     */
    public synchronized ICapabilitiesTree getCapabilities() throws ConnectionException {
        if (m_Capabilities == null) {
            m_Capabilities = buildCapabilities();
        }
        return m_Capabilities;
    }

    /**
     * The block-derived branches are added first because the GDB case below looks up
     * SUPPORT_APP_RESTART in the tree that this step produces.
     */
    private CapabilitiesTree buildCapabilities() throws ConnectionException {
        CapabilitiesTree tree = new CapabilitiesTree();
        CapabilityNode<?> root = tree.getModifiableRoot();

        addCapabilityBlocks(tree);

        ConnectionType connType = m_connectionType;

        // Semihosting is offered only when the run-control bit is set and the connection is CADI
        // or RVI.
        boolean allowSemihosting = providesRunControl() && (connType.equals(ConnectionType.CADI) || connType.equals(ConnectionType.RVI));

        root.addLeaf(ConnectionCapabilities.ALLOW_ARM_SEMIHOSTING, Messages.ALLOWS_SEMIHOSTING_NAME, Messages.ALLOWS_SEMIHOSTING_DESC, true, allowSemihosting);

        boolean allowSettingOfEntryPoint;
        boolean allowRestart;
        boolean allowLoad;
        boolean allowArgs;
        boolean hasSharedObjects;
        boolean hasOSControlledMemSpace;

        // For GDB, restart is allowed only if addResetOptions added the application-restart branch
        // (reset flag 0x10000). Loading, arguments and entry-point setting are off, and shared
        // objects and OS-controlled memory are on. Every other type gets the opposite fixed
        // values.
        if (connType.equals(ConnectionType.GDB)) {
            allowSettingOfEntryPoint = false;
            allowLoad = false;
            allowArgs = false;
            hasSharedObjects = true;
            hasOSControlledMemSpace = true;
            ICapabilityNode<Boolean> allowRestartCap = null;
            try {
                allowRestartCap = tree.getCapability(ConnectionCapabilities.SUPPORT_APP_RESTART);
            } catch (CapabilityNotFoundException e) {
                // do nothing, allowRestartCap remains null
            }
            allowRestart = allowRestartCap != null;
        } else {
            allowSettingOfEntryPoint = true;
            allowRestart = true;
            allowLoad = true;
            allowArgs = true;
            hasSharedObjects = false;
            hasOSControlledMemSpace = false;
        }

        root.addLeaf(ConnectionCapabilities.ALLOW_SETTING_OF_ENTRY_POINT, Messages.CAPABILITY_NAME_ALLOW_SETTING_OF_ENTRY_POINT, Messages.CAPABILITY_DESC_ALLOW_SETTING_OF_ENTRY_POINT,
                false, allowSettingOfEntryPoint);
        root.addLeaf(ConnectionCapabilities.ALLOW_RESTART, Messages.ALLOWS_RESTART_CAPABILITY_NAME, Messages.ALLOWS_RESTART_CAPABILITY_DESC, true, allowRestart);
        root.addLeaf(ConnectionCapabilities.ALLOW_LOAD, Messages.ALLOWS_LOAD_CAPABILITY_NAME, Messages.ALLOWS_LOAD_CAPABILITY_DESC, true, allowLoad);
        root.addLeaf(ConnectionCapabilities.ALLOW_ARGS, Messages.ALLOWS_ARGS_CAPABILITY_NAME, Messages.ALLOWS_ARGS_CAPABILITY_DESC, true, allowArgs);
        root.addLeaf(ConnectionCapabilities.HAS_SHARED_OBJECTS, Messages.CAPABILITY_NAME_HAS_SHARED_OBJECTS, Messages.CAPABILITY_DESC_HAS_SHARED_OBJECTS, false, hasSharedObjects);
        root.addLeaf(ConnectionCapabilities.HAS_OS_CONTROLLED_MEMORY_SPACE, Messages.CAPABILITY_NAME_HAS_OS_CONTROLLED_MEMORY_SPACE, Messages.CAPABILITY_DESC_HAS_OS_CONTROLLED_MEMORY_SPACE,
                false, hasOSControlledMemSpace);

        // TrustZone, secure-debug and virtualization leaves are added only for CADI and RVI. The
        // secure-debug leaf appears only when TrustZone is present.
        if (connType.equals(ConnectionType.CADI) || connType.equals(ConnectionType.RVI)) {
            boolean hasTrustZone = m_targetAbstraction.hasTrustZone();
            boolean hasSecureDebug = m_targetAbstraction.haveSecureDebugPrivilige();
            boolean hasHypervisor = m_targetAbstraction.hasHypervisor();

            root.addLeaf(ConnectionCapabilities.HAS_TRUSTZONE, Messages.CAPABILITY_NAME_HAS_TRUSTZONE, Messages.CAPABILITY_DESC_HAS_TRUSTZONE, true, hasTrustZone);

            if (hasTrustZone) {
                root.addLeaf(ConnectionCapabilities.HAS_TRUSTZONE_SECURE_DEBUG, Messages.CAPABILITY_NAME_HAS_TRUSTZONE_SECURE_DEBUG,
                        Messages.CAPABILITY_DESC_HAS_TRUSTZONE_SECURE_DEBUG, true, hasSecureDebug);
            }

            root.addLeaf(ConnectionCapabilities.HAS_VIRTUALIZATION, Messages.CAPABILITY_NAME_HAS_VIRTUALIZATION, Messages.CAPABILITY_DESC_HAS_VIRTUALIZATION, true, hasHypervisor);
        }

        // The trap-on-compiled-breakpoint leaf is true for every connection type except CADI.
        root.addLeaf(ConnectionCapabilities.TRAP_ON_COMPILED_SW_BREAK, Messages.TRAP_ON_COMPILED_SW_BREAK, Messages.TRAP_ON_COMPILED_SW_BREAK_DESC, false,
                connType != ConnectionType.CADI);

        return tree;
    }

    public void addTargetMessageListener(ITargetMessageListener listener) {
        synchronized (mTargetListeners) {
            // The backing HashSet ignores a listener added twice, so one removal is enough to
            // detach it.
            mTargetListeners.add(listener);
        }
    }

    public void removeTargetMessageListener(ITargetMessageListener listener) {
        synchronized (mTargetListeners) {
            mTargetListeners.remove(listener);
        }
    }

    public boolean isConnected() {
        synchronized (this) {
            // CONNECTING and DISCONNECTING both count as not connected.
            return (m_connectionState == ConnectionState.CONNECTED);
        }
    }

    private ConnectionState getConnectionState() {
        synchronized (this) {
            return m_connectionState;
        }
    }

    /**
     * A null map sends an empty list to the device. The synchronizer is told only after the device
     * call succeeds, and errors from either step are ignored.
     */
    public void notifyOfSymbolResolution(final Map<String, IAddress> results) {
        String resolvedSymbols = "";
        if (results != null) {
            resolvedSymbols = buildResolvedSymbolList(results);
        }

        try {
            m_device.setResolvedSymbolsList(resolvedSymbols);
            m_synchronizer.symbolsResolved();
        } catch (DTSLException e) {
            // ignore
        } catch (DebugException e) {
            // ignore
        }
    }

    /**
     * Builds "name;0xhex" pairs joined by commas, with lower-case digits. For example main at
     * 0x8000 and foo at 0x1F0 give "main;0x8000,foo;0x1f0", in the map's key order. A negative
     * address appears as 16 hex digits in two's complement.
     */
    private String buildResolvedSymbolList(Map<String, IAddress> symbolValues) {
        Set<String> symbols = symbolValues.keySet();
        StringBuilder resolvedList = new StringBuilder();

        for (String symbol : symbols) {
            if (resolvedList.length() > 0) {
                resolvedList.append(','); // symbol value pairs are comma separated
            }

            resolvedList.append(symbol);
            resolvedList.append(';'); // Symbol value are separated by ;
            resolvedList.append("0x"); // We use hex only
            resolvedList.append(Long.toHexString(symbolValues.get(symbol).getAddress())); // The value
        }

        return resolvedList.toString();
    }

    public void getSymbols() {
        try {
            m_device.getResolveSymbolsList();
        } catch (DTSLException e) {
            // ignore
        }
    }

    /**
     * Returns the sent event, or null when there is no event source or sending failed.
     */
    public synchronized SymbolQueryEvent sendSymbolsEvent(Set<String> symbols) {
        IEventSource s = getEventSource();
        if (s != null) {
            try {
                SymbolQueryEvent event = new SymbolQueryEvent(symbols, m_connectable);
                s.sendEvent(event);
                return event;
            } catch (DebugException e) {
                m_log.error(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Only a NativeException carries an RDDI error code, so other DTSLExceptions return without
     * effect. For the listed codes a ConnectionLostEvent is sent, but the connection is not torn
     * down here. This method locks this, and getDeviceCapabilties and getTargetRegisterInfo call
     * it only after releasing m_device.
     */
    @Override
    public synchronized void handleRDDIError(DTSLException err) {
        boolean isFatal = false;

        if (!(err instanceof NativeException)) { // Then it was thrown by the connection on the java side
            return;
        }

        NativeException rddiErr = (NativeException) err;

        // error codes treated as loss of connection
        switch (rddiErr.getRDDIErrorCode()) {
            case 0x02:
            case 0x30:
            case 0x32:
            case 0x39:
            case 0x3A:
                isFatal = true;
                break;
            default:
                break;
        }

        if (isFatal) {
            m_log.debug("Closing connection because of " + rddiErr + " (" + rddiErr.getRDDIErrorCode() + ")", rddiErr);
            // getEventSource gives null when no connectable is set, for example for an error
            // during a capability read outside a connection, and then the loss is only logged.
            IEventSource s = getEventSource();
            if (s != null) {
                try {
                    s.sendEvent(new ConnectionLostEvent(m_connectable));
                } catch (DebugException e) {
                    m_log.error(e);
                }
            }
        }

    }

    /**
     * Reads under the device monitor. A failure is passed to handleRDDIError after that monitor is
     * released and then logged, and null is returned to callers such as connect.
     */
    DeviceRegisterInfo getTargetRegisterInfo() {
        DeviceRegisterInfo regs = null;
        try {
            synchronized (m_device) {
                regs = DeviceRegisterInfo.getRegisterInfo(m_device);
            }
        } catch (DTSLException e) {
            handleRDDIError(e);
            m_log.debug(Messages.FAILED_TO_GET_REGISTER_INFORMATION.format(m_device.getName()), e);
        }
        return regs;
    }

    /**
     *
     * Returns the Configuration Management Key or null if not supported.
     *
     * @return String containing the key or null
     * @throws ConnectionException
     *
     */
    public String getConfigurationKey() throws ConnectionException {
        // Delegates to the root connection.
        return m_rddi.getConfigurationKey();
    }

    /**
     * Package-private access to the wrapped device.
     */
    IDevice getDevice() {
        return m_device;
    }

}
