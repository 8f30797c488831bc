/*
 * Coordinates synchronized start and stop of several debug devices through CTI channels.
 * registerDevice swaps each device's run control for a CTIRunControl, so that its connect,
 * disconnect, go, step and stop calls come back into this class. Per-CTI event lists and enable
 * flags live in m_CTIs, and per-device flags and connection state live in m_devInfo. configureCTI
 * routes the CTI events onto the start and stop channels, and start/stop pass a list of device IDs
 * to the debug interface's synchronize call. A device must be registered before it connects,
 * because coreConnected throws for unknown devices.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDIException;
import com.belbelio.rddi.RDDI_EVENT_TYPE;
import com.belbelio.rddi.RDDI_SYNCH_OP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for synchronizing multiple execution units using Cross Trigger Interfaces (CTI).
 */

public class CTISynchronizer {
    
    /**
     * An interface gated operation to be passed to withGate
     * @param <T> result type of the operation
     */
    public interface IGatedOperation<T> {
    	/**
    	 * Runs while the CTI's start and stop channels are gated off; withGate returns its result
    	 * and rethrows its exception only after the gate has been restored.
    	 */
    	T doIt() throws DTSLException;
    }

    /**
     * Information about a CTI required by the CTISynchronizer.<br>
     * The fields represent the synchronization start / stop enable state and input / output events
     * for the CTI.<br>
     * Each of the event lists may hold multiple events.
     */
    public static class CTIInfo {
        
    	/**
		 * Indicates there is no CTI event number
		 */
		public static final int NONE = -1;

		/**
         * Create a CTIInfo with lists of start and stop input / output events
         */
        public CTIInfo(List<Integer> startInputEvents, List<Integer> startOutputEvents,
                        List<Integer> stopInputEvents, List<Integer> stopOutputEvents) {
            // Lists are stored as given and may be null; the getters turn null into an empty list.
            // dapIndexForCTI keeps its default of 0.
            this.startInputEvents = startInputEvents;
            this.startOutputEvents = startOutputEvents;
            this.stopInputEvents = stopInputEvents;
            this.stopOutputEvents = stopOutputEvents;
        }
        
        /**
         * Create a CTIInfo with a DAP system index for use with SysControlRegisterWrapper
         * @param dapIndex index of the CTI's DAP System Index
         */
        public CTIInfo(List<Integer> startInputEvents, List<Integer> startOutputEvents,
                        List<Integer> stopInputEvents, List<Integer> stopOutputEvents,
                        int dapIndex) {
            // The DAP index groups CTIs in start(), which adds only one start-enabled CTI per
            // distinct index to the synchronized set.
            this.dapIndexForCTI = dapIndex;
            this.startInputEvents = startInputEvents;
            this.startOutputEvents = startOutputEvents;
            this.stopInputEvents = stopInputEvents;
            this.stopOutputEvents = stopOutputEvents;
        }

        /**
         * Create a CTIInfo for START/Stop synchronization with specified input and output events.
         */
        public CTIInfo(int startInputEvent, int startOutputEvent, int stopInputEvent, int stopOutputEvent,
                        int dapIndex) {
            this.dapIndexForCTI = dapIndex;
        	// An argument equal to NONE stores null, which the getters report as an empty list;
        	// e.g. (2, NONE, 3, 5, 1) gives start inputs [2], no start outputs, stop inputs [3],
        	// stop outputs [5].
        	this.startInputEvents = (startInputEvent != NONE) ? Collections.singletonList(startInputEvent) : null;
            this.startOutputEvents = (startOutputEvent != NONE) ? Collections.singletonList(startOutputEvent) : null;
            this.stopInputEvents = (stopInputEvent != NONE) ? Collections.singletonList(stopInputEvent) : null;
            this.stopOutputEvents = (stopOutputEvent != NONE) ? Collections.singletonList(stopOutputEvent) : null;
        }

        /**
         * Create a CTIInfo for START/Stop synchronization with specified input and output events.
         */
        public CTIInfo(int startInputEvent, int startOutputEvent, int stopInputEvent, int stopOutputEvent) {
            // Same mapping of NONE to no event as above, but the DAP index stays at its default of
            // 0.
            this.startInputEvents = (startInputEvent != NONE) ? Collections.singletonList(startInputEvent) : null;
            this.startOutputEvents = (startOutputEvent != NONE) ? Collections.singletonList(startOutputEvent) : null;
            this.stopInputEvents = (stopInputEvent != NONE) ? Collections.singletonList(stopInputEvent) : null;
            this.stopOutputEvents = (stopOutputEvent != NONE) ? Collections.singletonList(stopOutputEvent) : null;
        }

        /**
         * Create a CTIInfo with no events.
         */
        public CTIInfo() {
        }

        /**
         * Written by setCTISynchEnabled; read by configureCTI, prepareCTIForStart and
         * coreDisconnected to decide which channel events are routed.
         */
        public boolean getStartEnabled() { return startEnabled; }
        public void setStartEnabled(boolean enable) { startEnabled = enable; }

        public boolean getStopEnabled() { return stopEnabled; }
        public void setStopEnabled(boolean enable) { stopEnabled = enable; }

        /**
         * Returning an empty list for null lets configureCTI and prepareCTIForStart loop without
         * null checks.
         */
        public List<Integer> getStartInputEvents() { return (startInputEvents == null) ? Collections.emptyList() : startInputEvents; }
        public List<Integer> getStartOutputEvents() { return (startOutputEvents == null) ? Collections.emptyList() : startOutputEvents; }

        public List<Integer> getStopInputEvents() { return (stopInputEvents == null) ? Collections.emptyList() : stopInputEvents; }
        public List<Integer> getStopOutputEvents() { return (stopOutputEvents == null) ? Collections.emptyList() : stopOutputEvents; }

        /**
         * @return Index of the DAP system for use with SysControlRegisterWrapper
         */
        public int getDapIndexForCTI() { return dapIndexForCTI; }
        public void setDapIndexForCTI( int dapIndexForCTI) { this.dapIndexForCTI = dapIndexForCTI; }

        /**
         * Package-private, so getSynchStartEnabled, getSynchStopEnabled and prepareCTIForStart
         * read these directly instead of using the getters.
         */
        boolean startEnabled = false;
        boolean stopEnabled = false;
        
        /**
         * Defaults to 0, so CTIs created without an index all share group 0 in start() and only
         * the first start-enabled one among them is added.
         */
        int dapIndexForCTI = 0;
        
        private List<Integer> startInputEvents, startOutputEvents, stopInputEvents, stopOutputEvents;
    }

    /**
     * Replaces a device's run control; connect, disconnect, go, step and stop route through the
     * synchronizer, while reverse execution goes straight to the original run control.
     */
    protected class CTIRunControl implements Device.IRunControl {
        
        /**
         * invasiveSetup makes setupCTISync stop a running core around CTI configuration and then
         * resume it.
         */
        CTIRunControl(IDevice dev, Device.IRunControl orig, boolean invasiveSetup) {
            m_dev = dev;
            m_orig = orig;
            m_invasiveSetup = invasiveSetup;
        }

        @Override
        public void connect() throws DTSLException  {
            // Marks the device connected and configures its CTI through coreConnected.
            coreConnected(m_dev, m_invasiveSetup);
        }

        @Override
        public void disconnect() throws DTSLException {
            coreDisconnected(m_dev);
        }

        @Override
        public void go() throws DTSLException {
            doStart(m_dev);
        }
        
        @Override
        public void reverseGo() throws DTSLException {
            // Reverse execution bypasses CTI synchronization entirely.
            m_orig.reverseGo();
        }

        @Override
        public int step(int count, int flags) throws DTSLException {
            return doStep(m_dev, count, flags);
        }
        
        @Override
        public int reverseStep(int count, int flags) throws DTSLException {
            return m_orig.reverseStep(count, flags);
        }


        @Override
        public void stop() throws DTSLException {
            doStop(m_dev);
        }

        /**
         * Kept so that unregisterDevice can reinstall it and non-synchronized go, step and stop
         * can fall back to it.
         */
        private final Device.IRunControl m_orig;
        private final IDevice m_dev;
        private final boolean m_invasiveSetup;

    }

    /**
     * Per-device state: the device's CTI, its wrapping run control, device-level synch flags, and
     * whether coreConnected has run more recently than coreDisconnected.
     */
    private static class DeviceInfo {
        
        CSCTI cti;
        CTIRunControl runControl;
        boolean synchStartEnabled;
        boolean synchStopEnabled;
        boolean isConnected;

        DeviceInfo(CSCTI cti, CTIRunControl runControl) {
            this.cti = cti;
            this.runControl = runControl;
            this.synchStartEnabled = false;
            this.synchStopEnabled = false;
            this.isConnected = false;
        }
    }

    /**
     * Constructor
     * @param configuration System configuration.
     * @param startChannel Channel used for START synchronization
     * @param stopChannel Channel used for STOP synchronization. Note that the start
     *                    and stop channels must be different.
     */
    public CTISynchronizer(IConfiguration configuration, int startChannel, int stopChannel) throws DTSLException {
        // Only the debug interface is kept from the configuration; start and stop use it to issue
        // synchronize calls.
        this.m_debug = configuration.getDebug();
        this.m_startChannel = startChannel;
        this.m_stopChannel = stopChannel;
    }

    /**
     * putAll replaces any existing CTIInfo for a CTI already in the map.
     */
    public void registerCTIs(Map<CSCTI, CTIInfo> CTIMap) {
        this.m_CTIs.putAll(CTIMap);
    }

    public void registerCTI(CSCTI cti, CTIInfo ctiInfo) {
        this.m_CTIs.put(cti, ctiInfo);
    }

    public void registerCTI(CSCTI cti) {
        // Replaces any existing info with one that has no events and both synch flags off.
        this.m_CTIs.put(cti, new CTIInfo());
    }

    public void unregisterCTI(CSCTI cti) {
        // Afterwards getCTIInfo throws for this CTI, including when a registered device still
        // references it.
        this.m_CTIs.remove(cti);
    }

    public void registerDevice(Device dev, CSCTI cti, CTIInfo ctiInfo) throws DTSLException {
        registerDevice(dev, cti, ctiInfo, false);
    }

    public void registerDevice(Device dev, CSCTI cti, CTIInfo ctiInfo, boolean invasiveSetup) throws DTSLException {
        // The original run control is captured before it is replaced, so unregisterDevice and the
        // non-synchronized paths can still reach it.
        Device.IRunControl orig = dev.getRunControl();
        CTIRunControl runControl = new CTIRunControl(dev, orig, invasiveSetup);
        dev.setRunControl(runControl);
        m_devInfo.put(dev, new DeviceInfo(cti, runControl));
        // If several devices share one CTI, the last registration's CTIInfo replaces the earlier
        // ones.
        registerCTI(cti, ctiInfo);
    }

    public void unregisterDevice(Device dev) {
        DeviceInfo devInfo = m_devInfo.get(dev);
        if (devInfo != null) {
            // Restores the device's own run control before its bookkeeping is removed; an unknown
            // device is silently ignored.
            dev.setRunControl(devInfo.runControl.m_orig);
            unregisterCTI(devInfo.cti);
            m_devInfo.remove(dev);
        }
    }

    public CTIInfo getCTIInfo(CSCTI cti) throws DTSLException {
        CTIInfo ctiInfo = m_CTIs.get(cti);
        if (ctiInfo == null) {
            // Throws instead of returning null, so callers can dereference the result without
            // checking it.
            throw new DTSLException(Messages.NO_CTI_FOUND.format(cti.getName()));
        }
        return ctiInfo;
    }

    public CSCTI getDeviceCTI(IDevice dev) throws DTSLException {
        return getDeviceInfo(dev).cti;
    }

    private DeviceInfo getDeviceInfo(IDevice dev) throws DTSLException  {
        DeviceInfo devInfo = m_devInfo.get(dev);
        if (devInfo == null) {
            // Unlike coreConnected and doStep, which use CTI_NOT_FOUND, this path reports a
            // missing device with NO_CTI_FOUND.
            throw new DTSLException(Messages.NO_CTI_FOUND.format(dev.getName()));
        }
        return devInfo;
    }

    public int getStartChannel() { return m_startChannel; }
    /**
     * No CTI is reconfigured here; the new channel is only used the next time configureCTI,
     * withGate or start runs.
     */
    public void setStartChannel(int startChannel) {
        this.m_startChannel = startChannel;
    }

    public int getStopChannel() { return m_stopChannel; }
    public void setStopChannel(int stopChannel) {
        this.m_stopChannel = stopChannel;
    }

    public void checkCapabilities() throws DTSLException {
        checkCTICapabilities();
    }

    private void checkCTICapabilities() throws DTSLException {
        // Checks CTIs in registration order and throws on the first one that fails; a disconnected
        // CTI is also logged as a warning.
        for (CSCTI cti : m_CTIs.keySet()) {
            if (!cti.isConnected()) {
                    s_log.warn(Messages.CTI_NOT_CONNECTED.format(cti.getName()));
                    throw new DTSLException(Messages.NOT_CONNECTED.format(cti.getName()));
            }
            else if (!cti.supportsSynchExec()) {
                throw new DTSLException(Messages.CTI_SYNCH_EXEC_NOT_SUPPORTED.format(cti.getName()));
            }

        }
    }

    /**
     * Enable / Disable synchronization for a CTI.
     * @param enableStart Enable synch-start
     * @param enableStop Enable synch-stop
     * @see #setSynchStartEnabled
     * @see #setSynchStopEnabled
     */
    public void setSynchEnabled(CSCTI cti, boolean enableStart, boolean enableStop) throws DTSLException {
        // The flags are stored before configureCTI runs, so configureCTI routes or removes each
        // channel's events according to the new values.
        setCTISynchEnabled(cti, enableStart, enableStop);
        CTIInfo ctiInfo = getCTIInfo(cti);
        configureCTI(cti, ctiInfo, true);
    }

    /**
     * Enable / Disable synchronization for a Device's CTI.
     * @param enableStart Enable synch-start
     * @param enableStop Enable synch-stop
     * @see #setSynchStartEnabled
     * @see #setSynchStopEnabled
     */
    public void setSynchEnabled(IDevice dev, boolean enableStart, boolean enableStop) throws DTSLException {
        DeviceInfo deviceInfo = getDeviceInfo(dev);
        // These device-level flags are separate from the CTI-level flags and are set together with
        // them here.
        deviceInfo.synchStartEnabled = enableStart;
        deviceInfo.synchStopEnabled = enableStop;
        if (deviceInfo.cti != null) {
            setCTISynchEnabled(deviceInfo.cti, enableStart, enableStop);
            // When the device is not connected, only the flags change; coreConnected applies them
            // to the hardware later.
            if (deviceInfo.isConnected) {
                setupCTISync(dev, deviceInfo);
            }
        }
    }

    private void setCTISynchEnabled(CSCTI cti, boolean enableStart, boolean enableStop) throws DTSLException {
        CTIInfo ctiInfo = getCTIInfo(cti);
     // disabling, prepare for restart for detection of START
        if (!enableStart && ctiInfo.getStartEnabled() && cti.isConnected()) {
            SysControlRegisterWrapper.withPowerErrorIgnored(() -> prepareCTIForStart(cti));
        }
        ctiInfo.setStartEnabled(enableStart);
        ctiInfo.setStopEnabled(enableStop);
    }

    /**
     * Enable / Disable synch-start for a CTI.
     */
    public void setSynchStartEnabled(CSCTI cti, boolean enable) throws DTSLException {
        CTIInfo ctiInfo = getCTIInfo(cti);
        // The current stop flag is passed along unchanged, so only synch-start changes.
        setSynchEnabled(cti, enable, ctiInfo.getStopEnabled());
    }

    /**
     * Enable / Disable synch-start for a device's CTI.
     */
    public void setSynchStartEnabled(IDevice dev, boolean enable) throws DTSLException {
        DeviceInfo deviceInfo = getDeviceInfo(dev);
        // The device-level stop flag is kept unchanged, not the CTI-level one.
        setSynchEnabled(dev, enable, deviceInfo.synchStopEnabled);
    }

    /**
     * Get synch-start status for a CTI.
     * @return true if synch-start is enabled
     */
    public boolean getSynchStartEnabled(CSCTI cti) throws DTSLException {
        CTIInfo ctiInfo = getCTIInfo(cti);
        // Reports the CTI-level flag, which can differ from the device-level flag returned by the
        // overload below.
        return ctiInfo.startEnabled;
    }

    /**
     * Get synch-start status for a device's CTI.
     * @return true if synch-start is enabled
     */
    public boolean getSynchStartEnabled(IDevice dev) throws DTSLException {
        DeviceInfo deviceInfo = getDeviceInfo(dev);
        return deviceInfo.synchStartEnabled;
    }

    /**
     * Enable / Disable synch-stop for a CTI.
     */
    public void setSynchStopEnabled(CSCTI cti, boolean enable) throws DTSLException {
        CTIInfo ctiInfo = getCTIInfo(cti);
        // The current start flag is passed along unchanged, so only synch-stop changes.
        setSynchEnabled(cti, ctiInfo.getStartEnabled(), enable);
    }

    /**
     * Enable / Disable synch-stop for a device's CTI.
     */
    public void setSynchStopEnabled(IDevice dev, boolean enable) throws DTSLException {
        DeviceInfo deviceInfo = getDeviceInfo(dev);
        setSynchEnabled(dev, deviceInfo.synchStartEnabled, enable);
    }

    /**
     * Get synch-stop status for a CTI.
     * @return true if synch-stop is enabled
     */
    public boolean getSynchStopEnabled(CSCTI cti) throws DTSLException {
        CTIInfo ctiInfo = getCTIInfo(cti);
        return ctiInfo.stopEnabled;
    }

    /**
     * Get synch-stop status for a device's CTI.
     * @return true if synch-stop is enabled
     */
    public boolean getSynchStopEnabled(IDevice dev) throws DTSLException {
        DeviceInfo deviceInfo = getDeviceInfo(dev);
        return deviceInfo.synchStopEnabled;
    }
    
    protected void configureDevice(IDevice device, DeviceInfo devInfo, boolean synchStartEnabled) throws DTSLException {
        // The CTI_SYNCH_START setting is written only to a connected device; otherwise the call
        // does nothing.
        if (devInfo.isConnected) {
            device.setConfig("CTI_SYNCH_START", synchStartEnabled ? "1" : "0");
        }
    }

    protected void configureCTI(CSCTI cti, CTIInfo ctiInfo, boolean enabled) throws DTSLException {
        // When enabled is false, both channels' events are disabled whatever the flags say; an
        // execution start channel of -1 clears the start channel.
        if (enabled && ctiInfo.getStartEnabled()) {
            for (int trigger : ctiInfo.getStartInputEvents()) {
                cti.enableInputEvent(trigger, m_startChannel);
            }
            for (int trigger : ctiInfo.getStartOutputEvents()) {
                cti.enableOutputEvent(trigger, m_startChannel);
            }

            cti.setExecutionStartChannel(m_startChannel);
        }
        else {
            for (int trigger : ctiInfo.getStartInputEvents()) {
                cti.disableInputEvent(trigger, m_startChannel);
            }

            for (int trigger : ctiInfo.getStartOutputEvents()) {
                cti.disableOutputEvent(trigger, m_startChannel);
            }
            cti.setExecutionStartChannel(-1);
        }
        if (enabled && ctiInfo.getStopEnabled()) {
            for (int trigger : ctiInfo.getStopInputEvents()) {
                cti.enableInputEvent(trigger, m_stopChannel);
            }
            for (int trigger : ctiInfo.getStopOutputEvents()) {
                cti.enableOutputEvent(trigger, m_stopChannel);
            }
        }
        else {
            for (int trigger : ctiInfo.getStopInputEvents()) {
                cti.disableInputEvent(trigger, m_stopChannel);
            }
            for (int trigger : ctiInfo.getStopOutputEvents()) {
                cti.disableOutputEvent(trigger, m_stopChannel);
            }
        }
        // Changes are committed only to a connected CTI, and power errors during the commit are
        // ignored.
        if( cti.isConnected() ) {
            SysControlRegisterWrapper.withPowerErrorIgnored( () -> cti.commitConfig() );
        }
    }

    /**
     * Start execution using synchronization.
     * @param ctis CTIs that have synchronization enabled. This is the entire set of CTIs
     *             used for Synchronization.
     * @param devices Devices that are part of synchronization, not necessarily including the
     *             devices associated with the CTIs.
     */
    public void start(Collection<CSCTI> ctis, Collection<IDevice> devices) throws DTSLException {
        // With no CTIs nothing is synchronized, even if devices is not empty.
        if (ctis.size() == 0) return;

        // issue prepare for start in each CTI
        prepareCTIsForStart(ctis);

        // The caller's collection is copied so that CTIs can be appended without changing it.
        List<IDevice> synchDevs = new ArrayList<>();
        synchDevs.addAll(devices);

        List<Integer> handledDapIndices = new ArrayList<Integer>();
        
        for (CSCTI cti : ctis) {
            CTIInfo info = getCTIInfo(cti);
            // One CTI per DAP index joins the set; e.g. start-enabled CTIs A (index 0), B (index
            // 0) and C (index 1) add A and C. The CTI's RDDI connection is opened because its ID
            // goes into the synchronize call.
            if (info.getStartEnabled() && !handledDapIndices.contains(info.getDapIndexForCTI())) {
                synchDevs.add(cti);
                if( !cti.isRDDIConnected() ) {
                	cti.connectRDDI();
                }
                handledDapIndices.add(info.getDapIndexForCTI());
            }
        }

        // The IDs are the caller's devices first, then the selected CTIs, in the order they were
        // added.
        int[] devIDs = new int[synchDevs.size()];
        for (int i = 0; i < synchDevs.size(); i++) {
            devIDs[i] = synchDevs.get(i).getID(); 
        }
        
        try {
            // RDDI failures are rethrown as NativeException, which the throws clause allows as a
            // DTSLException.
            m_debug.synchronize(RDDI_SYNCH_OP.RDDI_SYNCH_GO, devIDs);
        } catch (RDDIException e) {
             throw new NativeException(e);
        }
    }

    void prepareCTIsForStart(Collection<CSCTI> ctis) throws DTSLException {
        // The per-CTI work is handed to SysControlRegisterWrapper.forEachDeviceOfCluster, which
        // calls prepareCTIForStart for the CTIs.
        SysControlRegisterWrapper.forEachDeviceOfCluster(ctis, new SysControlRegisterWrapper.PerDeviceFunc<CSCTI>() {            
            @Override
            public void call(CSCTI cti) throws DTSLException {
                prepareCTIForStart(cti);
                
            }
        });
    }

    protected void prepareCTIForStart(CSCTI cti) throws DTSLException {
        CTIInfo ctiInfo = getCTIInfo(cti);
        if (ctiInfo.startEnabled) {

            // One bit per stop output event; e.g. events 1 and 3 give (1<<1)|(1<<3) = 10. Java
            // masks the shift count to 0-31, so only event numbers 0-31 map to distinct bits.
            int startTriggerMask = 0;
            for (int trig : ctiInfo.getStopOutputEvents()) {
                startTriggerMask |= 1 << trig;
            }

            // Nothing is written when start is disabled or there are no stop output events.
            if (startTriggerMask != 0) {
                // write the stop output trigger mask to register 4, then clear it
                cti.regWriteList(new int[] { 4, 4 }, new int[] { startTriggerMask, 0 });
            }
        }
    }

    /**
     * Stop execution using synchronization.
     * @param devices All devices that are part of synchronization.
     */
    public void stop(Collection<IDevice> devices) throws DTSLException {
        // IDs follow the collection's iteration order; an empty collection still reaches
        // synchronize with an empty array.
        int[] deviceNos = new int[devices.size()];
        int i = 0;
        for (IDevice dev : devices) {
            deviceNos[i++] = dev.getID();
        }
        try {
            m_debug.synchronize(RDDI_SYNCH_OP.RDDI_SYNCH_STOP, deviceNos);
        } catch (RDDIException e) {
             throw new NativeException(e);
        }
    }

    /**
     * Perform an operation with the start and stop synchronization channels gated off
     * on the CTI. The original channel gate is restored afterwards.
     * @param <T> result type of the operation
     * @return the result of the operation
     */
    public <T> T withGate( CSCTI cti, IGatedOperation<T> op) throws DTSLException {
    	final int origGate = cti.getChannelGate();
    	try {
    		// Clears only the two channel bits; e.g. start channel 0, stop channel 1 and gate 0xF
    		// give 0xF & ~0x3 = 0xC. If the gate cannot be set, the operation still runs ungated.
    		int newGate = origGate & ~((1 << m_startChannel) | (1 << m_stopChannel));
    		cti.setChannelGate(newGate);
    	} catch (DTSLException e) {
    		// ignore.
    	}
    	try {
    		return op.doIt();
    	} finally {
        	// Runs in finally, so the original gate is restored whether op returns or throws; a
        	// restore failure is swallowed so that op's result or exception is what the caller
        	// sees.
        	try {
        		cti.setChannelGate(origGate);
        	} catch (DTSLException e) {
        		/* ignore */
        	}
    	}
    }

    // connected, configure cti if had one
    private void coreConnected(IDevice dev, boolean invasiveSetup) throws DTSLException {
        DeviceInfo devInfo = m_devInfo.get(dev);
        if (devInfo == null) {
            throw new DTSLException(Messages.CTI_NOT_FOUND.format(dev.getName()));
        }
        // Set before setupCTISync, because configureDevice writes CTI_SYNCH_START only to a
        // connected device.
        devInfo.isConnected = true;
        setupCTISync(dev, devInfo);
    }

    private void setupCTISync(IDevice dev, DeviceInfo devInfo) throws DTSLException {
        if (devInfo.cti != null) {
            // The CTI connection is attempted only when synch-start or synch-stop is on for that
            // CTI.
            if(getSynchStartEnabled(devInfo.cti) || getSynchStopEnabled(devInfo.cti)) {
                checkCTIConnection(devInfo);
            }
            // isStopped returns false for the not-connected error codes, so a device reporting one
            // of those also takes the stop/configure/go path.
            if (devInfo.runControl.m_invasiveSetup && !isStopped(dev)) {
                // stop the core while setting up the CTI, then resume it
                dev.stop();
                configureDevices(dev, devInfo);
                dev.go();
            }
            else {
                configureDevices(dev, devInfo);
            }
        }
    }

    private void checkCTIConnection(DeviceInfo devInfo) throws DTSLException {
        // A failed connect is logged and the CTI is disconnected without any error reaching the
        // caller; configureDevices then sees it as disconnected.
        if(!devInfo.cti.isConnected()) {
            try {
                SysControlRegisterWrapper.withPowerErrorIgnored( () -> {
                    devInfo.cti.connect();
                    devInfo.cti.postConnect();
                });
            }
            catch (DTSLException e) {
                // CTI not accessible: log and leave it disconnected
                s_log.warn(e.getFormattedMessage());
                devInfo.cti.disconnect();
            }
        }
    }

    private void configureDevices(IDevice dev, DeviceInfo devInfo) throws DTSLException {
        configureDevice(dev, devInfo, devInfo.synchStartEnabled);
        // The CTI's connection state is passed as the enable flag, so a CTI that could not connect
        // has all its events disabled in the configuration, and nothing is committed.
        configureCTI(devInfo.cti, getCTIInfo(devInfo.cti), devInfo.cti.isConnected());
        
    }

    // disconnected, disable synchronization for this cti
    private void coreDisconnected(IDevice dev) throws DTSLException {
        DeviceInfo devInfo = m_devInfo.get(dev);
        if (devInfo == null) {
            throw new DTSLException(Messages.CTI_NOT_FOUND.format(dev.getName()));
        }
        // The flag is cleared before reconfiguring, and any error while disabling the CTI is
        // swallowed so that disconnect completes.
        devInfo.isConnected = false;
        if (devInfo.cti != null) {
            try {
                CTIInfo ctiInfo = getCTIInfo(devInfo.cti);
                // CTIs with neither flag on are left as they are.
                if (ctiInfo.startEnabled || ctiInfo.stopEnabled)
                    configureCTI(devInfo.cti, getCTIInfo(devInfo.cti), false);
            } catch (DTSLException e) {
                // ignore
            }
        }
    }

    // resume execution, synchronized if synch-start is enabled
    private void doStart(IDevice dev) throws DTSLException {

        DeviceInfo devInfo = getDeviceInfo(dev);

        // A synchronized start releases every connected, stopped device with synch-start on, not
        // just this one.
        if (devInfo.synchStartEnabled) {
            doSynchStart();
        }
        else {
            devInfo.runControl.m_orig.go();
        }
    }

    private void doSynchStart() throws DTSLException {

        List<CSCTI> ctis = new ArrayList<>();
        List<IDevice> devs = new ArrayList<>();
        
        for (Map.Entry<IDevice, DeviceInfo> d : m_devInfo.entrySet()) {
            IDevice dev = d.getKey();
            // Devices that are running or disconnected are left out, so dev itself joins the set
            // only if it is stopped.
            if (d.getValue().isConnected && d.getValue().synchStartEnabled && isStopped(dev)) {
                ctis.add(d.getValue().cti);
                devs.add(dev);
            }
        }

        // If no device qualifies, ctis is empty and start returns without doing anything, so go
        // has no effect.
        start(ctis, devs);
    }

    private boolean isStopped(IDevice dev) throws DTSLException {
        
        try {
            // Single-element arrays act as out-parameters for getExecStatus; only state is
            // examined.
            int state[] = new int[1];
            int cause[] = new int[1];
            long detail[] = new long[1];
            long trip_page[] = new long[1];
            long trip_address[] = new long[1];

            dev.getExecStatus(state, cause, detail, trip_page, trip_address);

            if (state[0] == RDDI_EVENT_TYPE.RDDI_PROC_STATE_STOPPED.swigValue()) {
                return true;
            }
            return false;
        }
        catch(NativeException e) {
            // Not-connected errors count as "not stopped"; any other native error is rethrown.
            if (isNotConnectedError(e))
                return false;
            throw e;
        }
    }

    private boolean isNotConnectedError(NativeException e) {
        // These are the only two RDDI error codes this class treats as a not-connected device.
        if ((e.getRDDIErrorCode() == 48) || (e.getRDDIErrorCode() == 57))
            return true;
        else
            return false;
    }

    private int doStep(final IDevice dev, final int count, final int flags) throws DTSLException {
        DeviceInfo devInfo = m_devInfo.get(dev);
        if (devInfo == null) {
            throw new DTSLException(Messages.CTI_NOT_FOUND.format(dev.getName()));
        }
        // Without a CTI there is nothing to gate, so the original step runs directly.
        if (devInfo.cti == null) {
            return devInfo.runControl.m_orig.step(count, flags);
        }
        final DeviceInfo di = devInfo;
        // step with the synchronization channels gated off
        return withGate(devInfo.cti, new IGatedOperation<Integer>() {
			@Override
			public Integer doIt() throws DTSLException {
				// Inside the gate, the CTI's stop output trigger register is pulsed before the
				// single-device step, so the step does not trigger the other devices through the
				// channels.
				CTISynchronizer.this.prepareCTIForStart(devInfo.cti);
		        return di.runControl.m_orig.step(count, flags);
			}

        }).intValue();
        
    }
    
    private void doStop(IDevice dev) throws DTSLException {
        DeviceInfo devInfo = getDeviceInfo(dev);
        // A synchronized stop includes every connected device with synch-stop on, whatever its run
        // state; if dev is not connected, it is left out of the list.
        if (devInfo.synchStopEnabled) {
            List<IDevice> devs = new ArrayList<>();
            for (Map.Entry<IDevice, DeviceInfo> d : m_devInfo.entrySet()) {
                if (d.getValue().isConnected && d.getValue().synchStopEnabled) {
                    devs.add(d.getKey());
                }
            }
            stop(devs);
        }
        else {
            // Without synch-stop only this device is stopped, through its original run control.
            devInfo.runControl.m_orig.stop();
        }
    }

    private static Log s_log =  LogFactory.getLog(CTISynchronizer.class);

    private IDebug m_debug;
    /**
     * Insertion-ordered, so checkCapabilities visits CTIs in registration order.
     */
    private Map<CSCTI, CTIInfo> m_CTIs = new LinkedHashMap<>();
    /**
     * Insertion-ordered, so doSynchStart and doStop build their device lists in registration
     * order.
     */
    private Map<IDevice, DeviceInfo> m_devInfo = new LinkedHashMap<>();
    private int m_startChannel;
    private int m_stopChannel;
}
