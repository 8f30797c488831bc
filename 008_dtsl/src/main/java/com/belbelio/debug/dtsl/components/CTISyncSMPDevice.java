package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IDeviceConnection;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * SMP device that runs and stops its cores through CTIs. If a CTI connect fails, it falls back to
 * the base class's behaviour.
 */
public class CTISyncSMPDevice extends RDDISyncSMPDevice
{
    /**
     * Class to store CTI Info
     */
    public static class DeviceCTIInfo extends CTISynchronizer.CTIInfo
    {
        public DeviceCTIInfo( CSCTI cti,
                               int startInputEvent, int startOutputEvent, int stopInputEvent, int stopOutputEvent,
                               int dapIndex)
        {
            super( startInputEvent, startOutputEvent, stopInputEvent, stopOutputEvent, dapIndex );
            this.mCTI = cti;
        }

        public DeviceCTIInfo( CSCTI cti,
                               int startInputEvent, int startOutputEvent, int stopInputEvent, int stopOutputEvent)
        {
            super( startInputEvent, startOutputEvent, stopInputEvent, stopOutputEvent );
            this.mCTI = cti;
        }

        public DeviceCTIInfo( CSCTI cti,
                              List<Integer> startInputEvents, List<Integer> startOutputEvents,
                              List<Integer> stopInputEvents, List<Integer> stopOutputEvents,
                              int dapIndex)
        {
            super( startInputEvents, startOutputEvents, stopInputEvents, stopOutputEvents, dapIndex );
            this.mCTI = cti;
        }

        public DeviceCTIInfo( CSCTI cti,
                              List<Integer> startInputEvents, List<Integer> startOutputEvents,
                              List<Integer> stopInputEvents, List<Integer> stopOutputEvents)
        {
            super( startInputEvents, startOutputEvents, stopInputEvents, stopOutputEvents );
            this.mCTI = cti;
        }

        public DeviceCTIInfo( CSCTI cti )
        {
            super();
            this.mCTI = cti;
        }

        public CSCTI getCTI()
        {
            return mCTI;
        }

        private final CSCTI mCTI;

        public static final int NONE = -1;
    }

    static private Log s_log = LogFactory.getLog(CTISyncSMPDevice.class);

    private CTISynchronizer m_synchronizer;
    private Map<IDevice, DeviceCTIInfo> m_devCTIMap;

    /**
     * Starts true and is only ever set false, on a CTI connect failure. A later openConn does not
     * reset it.
     */
    private boolean useCTIs = true;
    private Optional<NativeException> fatalRddiException = Optional.empty();

    /**
     *
     * @param configuration DTSL configuration.
     * @param name Device name.
     * @param devices Devices that we control.
     * @param devCTIMap Map of devices to CTIs. This should match the configuration of the
     *                  synchronizer, so that each device's start and stop triggers are irqs
     *                  connected to this CTI.
     * @param synchronizer Configured synchronizer
     * @throws com.belbelio.debug.dtsl.DTSLException
     */
    public CTISyncSMPDevice(IConfiguration configuration, String name, Collection<?> devices,
                           Map<IDevice, DeviceCTIInfo> devCTIMap, CTISynchronizer synchronizer)
            throws DTSLException
    {
        super(configuration, name, devices);

        m_synchronizer = synchronizer;

        // Entries go into this object's own map, so the caller's iteration order is kept and later
        // changes to the caller's map have no effect.
        m_devCTIMap = new LinkedHashMap<IDevice, DeviceCTIInfo>();
        m_devCTIMap.putAll(devCTIMap);
    }

    /**
     * Creates synchronizer with no output CTI devices.
     * @param configuration
     * @param name
     * @param devices
     * @param synchronizer
     * @throws DTSLException
     */
    public CTISyncSMPDevice(IConfiguration configuration, String name, Collection<?> devices, CTISynchronizer synchronizer)
            throws DTSLException
    {
        // m_devCTIMap stays null, so openConn connects no CTIs. useCTIs is still true, so the
        // synchronizer is used.
        super(configuration, name, devices);

        m_synchronizer = synchronizer;
    }

    /**
     * Creates a device with a new synchronizer using the given start and stop channels.
     *
     * @param configuration DTSL configuration.
     * @param name Device name.
     * @param devices Devices that we control.
     * @param devCTIMap Map of devices to CTI info.
     * @param startChannel Channel we use to start.
     * @param stopChannel Channel we use to stop.
     * @throws com.belbelio.debug.dtsl.DTSLException
     */
    public CTISyncSMPDevice(IConfiguration configuration, String name, Collection<?> devices,
                           Map<IDevice, DeviceCTIInfo> devCTIMap, int startChannel, int stopChannel)
            throws DTSLException
    {
        this(configuration, name,  devices, devCTIMap,
                new CTISynchronizer(configuration, startChannel, stopChannel));
    }

    /**
     * Legacy constructor taking a map of devices to CTIs.
     * @param configuration
     * @param name
     * @param id
     * @param devices
     * @param devCTIMap
     * @param startChannel
     * @param stopChannel
     * @throws DTSLException
     * @deprecated Use preferred constructors.
     */
    @Deprecated
    public CTISyncSMPDevice(IConfiguration configuration, String name, int id,
            Collection<?> devices, Map<IDevice, CSCTI> devCTIMap, int startChannel, int stopChannel)
            throws DTSLException
    {
        super(configuration, name, id, devices);

        m_synchronizer = new CTISynchronizer(configuration, startChannel, stopChannel);
        m_devCTIMap = new LinkedHashMap<IDevice, DeviceCTIInfo>();
        m_devCTIMap.putAll(buildLegacyCTIInfoMap(devCTIMap));
    }

    private void registerDevices(Map<IDevice, DeviceCTIInfo> devCTIInfo) throws DTSLException
    {
        for (Map.Entry<IDevice, DeviceCTIInfo> e : devCTIInfo.entrySet()) {
            // Keys must be Device instances; any other IDevice fails the cast.
            Device dev = (Device)e.getKey();
            DeviceCTIInfo ctiInfo = e.getValue();
            m_synchronizer.registerDevice(dev, ctiInfo.getCTI(), ctiInfo);
        }
    }

    private void unregisterDevices(Map<IDevice, DeviceCTIInfo> devCTIInfo) throws DTSLException
    {
        for (IDevice d : devCTIInfo.keySet()) {
            Device dev = (Device)d;
            m_synchronizer.unregisterDevice(dev);
        }
    }

    /**
     * Stopping the start sequence stops the initial core first.
     */
    @Override protected List<IDevice> getStoppedCores() {
        // Stop initial core (list returned by getDeviceStartSequence has the
        // initial core first in the list)
        return getDeviceStartSequence();
    }

    // Adapt legacy map to new map for internal usage.
    private Map<IDevice, DeviceCTIInfo> buildLegacyCTIInfoMap(Map<IDevice, CSCTI> devCTIMap) {
        Map<IDevice, DeviceCTIInfo> map = new LinkedHashMap<IDevice, DeviceCTIInfo>();
        for (Map.Entry<IDevice, CSCTI> e : devCTIMap.entrySet()) {
            map.put(e.getKey(), new DeviceCTIInfo(e.getValue()));
        }
        return map;
    }

    public CTISynchronizer getSynchronizer()
    {
        return m_synchronizer;
    }

    /**
     * @return start channel.
     */
    public int getStartChannel()
    {
        return m_synchronizer.getStartChannel();
    }

    /**
     * @param startChannel
     */
    public void setStartChannel(int startChannel)
    {
        m_synchronizer.setStartChannel(startChannel);
    }

    /**
     * @return stop channel.
     */
    public int getStopChannel()
    {
        return m_synchronizer.getStopChannel();
    }

    /**
     * @param stopChannel
     */
    public void setStopChannel(int stopChannel)
    {
        m_synchronizer.setStopChannel(stopChannel);
    }

    @Override
    public void  openConn(int[] pId, int pVersion[], StringBuilder pMessage) throws DTSLException
    {
        // Reset so that a fatal error from an earlier openConn does not abort this one.
        fatalRddiException = Optional.empty();
        if (m_devCTIMap!=null)
        {
            // We might not be connected
            List<IDeviceConnection> ctis =
                    m_devCTIMap.values().stream()
                            .map(c -> c.getCTI())
                            .collect(Collectors.toList());

            SysControlRegisterWrapper.forEachDeviceOfCluster(ctis,
                    new SysControlRegisterWrapper.PerDeviceFunc<IDeviceConnection>() {
                @Override
                public void call(IDeviceConnection d)
                {
                    // Once a fatal error is recorded, the remaining CTIs are not attempted.
                    if (fatalRddiException.isPresent())
                        return;
                    try
                    {
                        // Already-connected CTIs are neither reconnected nor post-connected again.
                        if (!d.isConnected())
                        {
                            d.connect();
                            d.postConnect();
                        }
                    }
                    catch (DTSLException e)
                    {
                        // Disable use of CTI
                        useCTIs = false;
                        // Only a NativeException cause with RDDI code 57 or 58 aborts openConn.
                        // Any other failure is logged and leads to the fallback.
                        if (e.getCause() instanceof NativeException) {
                            NativeException e1 = (NativeException)e.getCause();
                            int rddi_error = e1.getRDDIErrorCode();
                            // These RDDI errors abort the connection instead of falling back
                            if (rddi_error == 57 ||
                                rddi_error == 58) {
                                fatalRddiException = Optional.of(e1);
                                return;
                            }
                        }
                        s_log.warn(e);
                    }
                }
            });

            // Thrown after the iteration finishes. useCTIs is already false at this point.
            if (fatalRddiException.isPresent())
                throw fatalRddiException.get();

            // This clause will be true if we failed to connect to the CTI in the call above
            if (!isUsingCTIs())
            {
                s_log.warn(Messages.FALLING_BACK_TO_SIMPLE_SYNC.format(getName()));
                // Disconnect any CTIs that had a successful connection
                for(IDeviceConnection cti : ctis){
                    // Only CTIs that connected are disconnected.
                    if (cti.isConnected()) {
                        cti.disconnect();
                    }
                }
                // Nulling the map means closeConn will not unregister devices that were never
                // registered.
                m_devCTIMap = null;
            }
            else
            {
                // Register the core/cti pair(s) with synchronizer
                registerDevices(m_devCTIMap);
            }
        }

        // Also true when there is no CTI map (the synchronizer-only constructor), so the
        // synchronizer is still configured.
        if (isUsingCTIs())
        {
            // Check the capabilities of the devices.
            m_synchronizer.checkCapabilities();

            for (IDevice d : getSubDevices())
                m_synchronizer.setSynchEnabled((Device)d, true, true);
        }

        // Sub-devices connect only after CTI setup, or after fallback.
        super.openConn(pId, pVersion, pMessage);
    }

    @Override
    public void  closeConn() throws DTSLException
    {
        // A failure disabling synchronisation is only logged, so the sub-devices below still get
        // disconnected.
        if (isUsingCTIs())
        {
            try
            {
                for (IDevice d : getSubDevices())
                    m_synchronizer.setSynchEnabled((Device)d, false, false);

            }
            catch (DTSLException e)
            {
                s_log.warn(Messages.DISCONNECTION_ERROR, e);
            }
        }

        // Disconnect the devices we control.
        super.closeConn();

        // Unregistering happens after the sub-devices are disconnected. It is skipped if the CTIs
        // were dropped in openConn.
        if (m_devCTIMap!=null)
        {
            // Unregister cores and CTIs
            unregisterDevices(m_devCTIMap);
        }
    }

    @Override
    public synchronized void  go() throws DTSLException
    {
        if (!isUsingCTIs())
            super.go();
        else
        {
            List<IDevice> devices = getDeviceStartSequence();
            // Only the first device in the start sequence is resumed here. An empty sequence does
            // nothing.
            if (devices.size() != 0 )
            {
                // synchronize processors
                devices.get( 0 ).go();
            }
            // otherwise - OK - we've got no devices
        }
    }

    @Override
    public synchronized int step(int count, int flags) throws DTSLException
    {
        if (!isUsingCTIs())
            return super.step(count, flags);
        else
        {
            // With CTIs only the current device is stepped.
            IDevice dev = getCurrentDevice();
            return dev.step(count, flags);
        }
    }

    @Override protected void asyncStopCores() throws DTSLException
    {
        // When using CTIs the cores don't need to be stopped explicitly - the
        // CTI components are involved in stopping.
        if (!isUsingCTIs())
        {
            stopCores();
        }
    }

    /**
     * Answer whether this device is using CTIs.
     * Whether the device is using CTIs or not depends on the availability of the
     * CTIs and their associated cores.
     *
     * @return true if using CTIs, false if not.
     */
    public boolean isUsingCTIs()
    {
        return this.useCTIs;

    }

}
