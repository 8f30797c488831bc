package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.RDDI_Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An implementation of SMPDevice providing a simplified synchronization method in which no IPI is setup.
 * Instead this class simply starts and stops each core as quickly as possible.
 *
 * The core synchronization can only be used in systems compatible with this implementation.
 *
 * @see SMPDevice
 *
 */
public class SimpleSyncSMPDevice extends SMPDevice {

    private static final Log s_Log = LogFactory.getLog(SimpleSyncSMPDevice.class);

    /**
     * Construct a Simple SMP Synchronized device (null IConfiguration).
     *
     * @param name
     *            Name of this device.
     * @param id
     *            The id of this device.
     * @param devices
     *            The devices (types implementing IDevice) to be synchronized together.
     *
     * @throws DTSLException
     *             for invalid parameter(s).
     * @deprecated
     * @see SimpleSyncSMPDevice(IConfiguration cfg, String name, int id, Collection<IDevice> devices)
     */
    @Deprecated
    public SimpleSyncSMPDevice(String name, int id, Collection<IDevice> devices) throws DTSLException {
        // Delegates with a null configuration.
        this(null, name, id, devices);
    }

    /**
     * Construct an Simple SMP Synchronized Device.
     * <p>
     * Note the devices collection is specified as a Collection of type Object whose element instances must be either of, or derive from, IDevice.
     *
     * @param cfg
     *            The IConfiguration that owns this device.
     * @param name
     *            Name of this device.
     * @param id
     *            The id of this device.
     * @param devices
     *            Collection (type Object) of devices or components implementing IDevice to be synchronized together.
     *
     * @throws DTSLException
     */
    @Deprecated
    public SimpleSyncSMPDevice( IConfiguration cfg, String name, int id, Collection<?> devices ) throws DTSLException
    {
        super( cfg, name, id, devices );
    }

  /**
   * Construct an Simple SMP Synchronized Device.
   * <p>
   * Note the devices collection is specified as a Collection of type Object whose element instances must be either of, or derive from, IDevice.
   *
   * @param cfg
   *            The IConfiguration that owns this device.
   * @param name
   *            Name of this device.
   * @param devices
   *            Collection (type Object) of devices or components implementing IDevice to be synchronized together.
   *
   * @throws DTSLException
   */
  public SimpleSyncSMPDevice( IConfiguration cfg, String name, Collection<?> devices ) throws DTSLException
  {
      super( cfg, name, devices );
  }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.SMPDevice#startCores()
     */
    @Override
    protected void startCores(List<IDevice> devices) throws DTSLException
    {
        // Tracks only cores whose go() returned, so that after a failure only those are marked
        // running.
        List<IDevice> startedDevices = new ArrayList<IDevice>();

        try {
            for(IDevice device: devices)
              {
                  if (s_Log.isDebugEnabled()) {s_Log.debug("Starting core " + device.getName()); }
                  // A throw here stops the loop, and later cores are never started.
                  device.go();
                  startedDevices.add(device);
              }

            //Set up all states only after every core has been started
            for(IDevice device: startedDevices)
            {
                if (s_Log.isDebugEnabled()) {s_Log.debug("Setting state of " + device.getName() + " to running"); }

                // States are set only after every go() has been issued, keeping the starts as
                // close together as possible.
                RDDI_Event rddiEvent = createRunningEvent(device.getID());
                setDeviceState(rddiEvent);
            }

            if (s_Log.isDebugEnabled()) {s_Log.debug("Started " + devices.size() + " cores");}
        }
        catch(DTSLException ex)
        {
            // Each started core gets its running state, and one inconsistent-state event is sent. If no
            // core started, no event is sent.
            if (s_Log.isDebugEnabled()) {s_Log.debug("Error occurred starting cores - sending inconsistent state"); }

            //For any devices we managed to start, set the state to running
            for(IDevice device: startedDevices)
            {
                if (s_Log.isDebugEnabled()) {s_Log.debug("Setting state of " + device.getName() + " to running"); }

                RDDI_Event rddiEvent = createRunningEvent(device.getID());
                setDeviceState(rddiEvent);
            }

            //And send an inconsistent state event
            if (!startedDevices.isEmpty())
            {
                super.processEvent(processInconsistentState());
            }

            // The original exception is rethrown after the partial state has been reported.
            throw ex;
        }
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.SMPDevice#stopCores()
     */
    @Override
    protected void stopCores() throws DTSLException
    {
        //Stop the cores
        for(IDevice device: getDeviceStopSequence())
          {
              if (s_Log.isDebugEnabled()) {s_Log.debug("Stopping core " + device.getName()); }
              // Cores are stopped in getDeviceStopSequence order. A throw leaves later cores
              // running, and no device states are updated here.
              device.stop();
          }

        if (s_Log.isDebugEnabled()) {s_Log.debug("Sent stop for all cores");}
    }
}
