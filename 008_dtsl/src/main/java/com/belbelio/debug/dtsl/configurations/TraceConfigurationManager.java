package com.belbelio.debug.dtsl.configurations;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.components.BBBTraceSource;
import com.belbelio.debug.dtsl.components.CSCTI;
import com.belbelio.debug.dtsl.components.CSFunnel;
import com.belbelio.debug.dtsl.components.CSTMC;
import com.belbelio.debug.dtsl.components.CSTPIUBase;
import com.belbelio.debug.dtsl.components.ConnectableFormattingFlushingTraceDevice;
import com.belbelio.debug.dtsl.components.DSTREAMPTLiveStoredStreamingTraceCapture;
import com.belbelio.debug.dtsl.components.DSTREAMPTStoreAndForwardTraceCapture;
import com.belbelio.debug.dtsl.components.DSTREAMSTStoredTraceCapture;
import com.belbelio.debug.dtsl.components.DSTREAMTraceCapture;
import com.belbelio.debug.dtsl.components.ETBTraceCapture;
import com.belbelio.debug.dtsl.components.ETRCircularBufferOnlyTraceCapture;
import com.belbelio.debug.dtsl.components.ETRTraceCapture;
import com.belbelio.debug.dtsl.components.FMTraceCapture;
import com.belbelio.debug.dtsl.components.FormatterMode;
import com.belbelio.debug.dtsl.components.RDDIStreamingTraceCapture;
import com.belbelio.debug.dtsl.components.StoredStreamingTraceCapture;
import com.belbelio.debug.dtsl.components.TMCETBTraceCapture;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IDeviceConnection;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceDevice;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.pce.manager.StringBasedPlatformManager;
import com.belbelio.pce.utils.Tools;
import com.belbelio.util.Tuple;
import com.belbelio.util.Units;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Utility class to manage the configuration and selection of trace capture objects
 * for a {@link com.belbelio.debug.dtsl.configurations.ConfigurationBase ConfigurationBase} object.
 */
@ParametersAreNonnullByDefault
public class TraceConfigurationManager {
	
	/**
	 * Capture name that means no capture is selected.
	 */
	private static final String OPTION_VALUE_NONE = "none"; //$NON-NLS-1$
	
	/**
	 * Backing platform manager containing properties required for trace configuration
	 */
	private StringBasedPlatformManager platformManager;
	
	/**
	 * ConfigurationBaseSDF object configured by trace manager
	 */
	ConfigurationBaseSDF configuration;
	
	/**
	 * Connections managed by trace for each sink
	 */
	Map<String, Set<IDeviceConnection>> managedTraceDevices = new LinkedHashMap<String, Set<IDeviceConnection>>(); 
	
	/**
	 * Create TraceConfigurationManager object
	 * @param configurationBaseSDF - configuration object
	 * @param platformManager - property manager for configuration
	 */
	public TraceConfigurationManager(ConfigurationBaseSDF configurationBaseSDF, StringBasedPlatformManager platformManager) {
		this.platformManager = platformManager;
		this.configuration = configurationBaseSDF;
	}
	
	/**
	 * Configure all trace capture interfaces in configuration. For each capture:
	 *  - set trace component order
	 *  - add managed trace devices
	 *  - register trace sources
	 * 
	 * @throws DTSLException
	 */
	public void configureTraceCapture() throws DTSLException {
		Map<String, ITraceCapture> traceCaptures = configuration.getTraceCaptureInterfaces();
		for (ITraceCapture traceCapture : traceCaptures.values()) {
			// All three steps read the set of enabled trace sources at call time. Sources must be
			// enabled before this runs, or they are left out of order, managed devices and
			// registration.
			setTraceComponentOrder(traceCapture);
			addManagedTraceDevices(traceCapture);
			registerTraceSources(traceCapture);
		}
	}

	/**
	 * Configure all trace capture interfaces in configuration. For each capture:
	 *  - set trace component order
	 *  - add managed trace devices
	 * Then add to the managed devices those of the trace captures
	 * listed in traceSinks
	 * @param traceSinks - String array with names of tracecapture interfaces from which to configure managed devices
	 * @throws DTSLException
	 */
	public void configureTraceCapture(String...traceSinks) throws DTSLException {
		configureTraceCapture();
		
		// Extend the current managed list with the devices stored for each listed sink
		List<IDeviceConnection> managedDevs = new ArrayList<IDeviceConnection>();
		managedDevs.addAll(configuration.getManagedDeviceList());
		for (String traceSink : traceSinks) {
			// managedTraceDevices is keyed by capture name, not sink device name. Entries in
			// traceSinks must therefore be capture names, and unknown names are skipped.
			Set<IDeviceConnection> devForMode = managedTraceDevices.get(traceSink);
			if (devForMode != null) {
				for (IDeviceConnection device : devForMode) {
					// The existing managed list keeps its order, and new devices are appended only
					// once. A device shared by two sinks appears a single time.
					if (!managedDevs.contains(device)) {
						managedDevs.add(device);
					}
				}        	
			}
		}
		configuration.setManagedDeviceList(managedDevs);
	}
	
	/**
	 * Set enabled state for trace capture and associated devices.
	 * If the trace capture is a formatted sink (CSTPIU or ETS), then the formatter is also configured
	 * @param capture - trace capture to enable
	 * @param enabled - enable state to set for trace capture and associated devices
	 * @throws DTSLException - thrown if any device in path fails to configure
	 */
	public void setTraceCaptureEnabled(ITraceCapture capture, boolean enabled) throws DTSLException {
		// Configure CSTPIU or ETS
		if (capture.captureIsViaTpiuOrEts()) {
			// The TPIU/ETS follows the state of a capture routed through it. Enabling any other
			// sink turns it off, but disabling another sink leaves it alone.
			setTpiuOrEtsEnabled(enabled);
		} else if (enabled) {
			// If another sink is enabled then ensure the TPIU or ETS
			// is disabled
			setTpiuOrEtsEnabled(false);
		}	

		// Configure TMC mode if applicable - ETB or ETF, not for ETR
		if ((capture instanceof TMCETBTraceCapture) 
				&& !(capture instanceof ETRTraceCapture)
				&& !(capture instanceof ETRCircularBufferOnlyTraceCapture))
		{
			// ETR captures are excluded above even though they are TMCETBTraceCapture. Only
			// ETB/ETF TMCs switch between ETB mode when enabled and ETF mode when disabled.
			CSTMC tmc = (CSTMC)((TMCETBTraceCapture)capture).getTMC();
			if (enabled) {
				tmc.setMode(CSTMC.Mode.ETB);
			} else {
				tmc.setMode(CSTMC.Mode.ETF);				
			}
		}
		
		// Configure CTI if applicable
		enableCTIForSink(capture, enabled);
	}

	/**
	 * Set enabled state for trace source
	 * @param traceSource - ITraceSource object to enable
	 * @param enabled - enable state to set for trace source
	 * @throws DTSLException - thrown if any device associated fails to configure
	 */
	public void setTraceSourceEnabled(ITraceSource traceSource, boolean enabled) throws DTSLException {
		// The source, its funnel ports and its CTI trigger are switched together. A DTSLException
		// partway leaves the earlier steps applied.
		traceSource.setEnabled(enabled);
		enableFunnelPortForSource(traceSource, enabled);
		enableCTIForSource(traceSource,enabled);
	}
	
	/**
	 * Configure context ID size for a trace source
	 * @param xtm - trace source to configure
	 * @param enabled - whether context id tracing is enabled
	 * @param sizeStr - String representing context ID size, e.g. 8,16,32
	 * @throws DTSLException
	 */
	public void setContextIDEnabled(IARMCoreTraceSource xtm, boolean enabled, String sizeStr) throws DTSLException
	{
		if (xtm != null) {
			if (enabled) {
				// sizeStr is only read when enabling. It must then be non-null, since a switch on
				// a null String throws NullPointerException.
				switch(sizeStr)
				{
				case "8": xtm.setContextIDs(true, IARMCoreTraceSource.ContextIDSize.BITS_7_0);break; //$NON-NLS-1$
				case "16": xtm.setContextIDs(true, IARMCoreTraceSource.ContextIDSize.BITS_15_0);break; //$NON-NLS-1$
				case "32": xtm.setContextIDs(true, IARMCoreTraceSource.ContextIDSize.BITS_31_0);break; //$NON-NLS-1$
				default: throw new DTSLException(Messages.ERROR_INVALID_CONTEXT_ID_SIZE.getLocalisedValue(sizeStr, xtm.getName()));
				}
			} else {
				xtm.setContextIDs(false);
			}
		} else {
			// A null source is reported as a DTSLException rather than a NullPointerException.
			DTSLException e = new DTSLException(Messages.ERROR_NULL_TRACE_SOURCE);
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Configure maximum capture size for all trace captures in multi-session configuration
	 * @param sizeStr - buffer size string. It may specify size in g, m, k or bytes
	 * @throws DTSLException - thrown if size string is invalid
	 */
	public void setTraceBufferSize(String sizeStr) throws DTSLException {
		try {
			// Parse once before touching any capture, so a malformed string changes nothing.
			long bufferSize = Units.ByteUnit.convertStringToBase(sizeStr);
			for (ITraceCapture capture : configuration.getTraceCaptureInterfaces().values()) {
				capture.setMaxCaptureSize(bufferSize);
			}
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from setMaxCaptureSize is also caught here. Captures
			// updated before it keep the new size.
			throw new DTSLException(Messages.ERROR_INVALID_BUFFER_SIZE.getLocalisedValue(sizeStr), e);
		}		
	}
	
	/**
	 * Configure port width for all devices in multi-session configuartion
	 * @param width - Port width to set
	 * @throws DTSLException
	 */
	public void setPortWidth(int width) throws DTSLException {
		// Every CSTPIU in the configuration gets the width, not just the first one used for
		// capture.
		for (IDevice device : configuration.getDevices()) {
			if (device instanceof CSTPIUBase) {
				((CSTPIUBase) device).setPortSize(width);
			}
		}		
		for (ITraceCapture capture : configuration.getTraceCaptureInterfaces().values()) {
			// Each capture gets at most one setPortWidth call, from the first type that matches in
			// this chain.
			if (capture instanceof DSTREAMSTStoredTraceCapture) {
				DSTREAMSTStoredTraceCapture dstream = (DSTREAMSTStoredTraceCapture)capture;
				dstream.setPortWidth(width);
			} else if (capture instanceof DSTREAMPTLiveStoredStreamingTraceCapture) {
				DSTREAMPTLiveStoredStreamingTraceCapture dstream = (DSTREAMPTLiveStoredStreamingTraceCapture)capture;
				dstream.setPortWidth(width);
			} else if (capture instanceof DSTREAMPTStoreAndForwardTraceCapture) {
				DSTREAMPTStoreAndForwardTraceCapture dstream = (DSTREAMPTStoreAndForwardTraceCapture)capture;
				dstream.setPortWidth(width);
			} else if (capture instanceof DSTREAMTraceCapture) {
				DSTREAMTraceCapture dstream = (DSTREAMTraceCapture)capture;
				dstream.setPortWidth(width);
			}
		}
	}
	
	/**
	 * Enable a named capture interface into the system
	 * @param captureName - name of capture to enable
	 * @throws DTSLException - thrown is capture interface does not exist or fails to configure
	 */
	public void enableTraceCapture(String captureName) throws DTSLException {
		// "none" is accepted and enables nothing. Any other name must match a capture interface or
		// this throws.
		if (!OPTION_VALUE_NONE.equals(captureName)) {		
			ITraceCapture capture = configuration.getTraceCaptureInterfaces().get(captureName);
			if (capture != null) {
				setTraceCaptureEnabled(capture, true);
			} else {
				throw new DTSLException(Messages.ERROR_ENABLING_NONE_EXISTANT_TRACE_CAPTURE.getLocalisedValue(captureName));
			}
		}
	}
	
	/**
	 * Configure the trace capture Interface. Ensure it is disabled and set the capture mode
	 * @param traceCapture - capture to configure
	 * @throws DTSLException
	 */
	public void addTraceCaptureInterface(ITraceCapture traceCapture) throws DTSLException {
		// The capture is disabled before its mode is set. A newly added capture therefore starts
		// off and, if it is not TPIU/ETS based, leaves the TPIU/ETS untouched.
		setTraceCaptureEnabled(traceCapture, false);
		configureCaptureMode(traceCapture);
	}
	
	/**
	 * Configure the trace mapping/capture mode for traceCapture. This will be used when configuring
	 * trace sources using the ITraceCapture interface
	 * @param traceCapture - capture to configure
	 * @throws DTSLException
	 */
	void configureCaptureMode(ITraceCapture traceCapture) throws DTSLException {
		if (traceCapture.captureIsViaTpiuOrEts())
		{
			// Set formatter mode if supported by sink
			setTpiuOrEtsFormatterMode(traceCapture);

			// Set trace mode for DSTREAM capture
			String traceMode = platformManager.getTraceModeForOffChipTrace();
			if (traceCapture instanceof DSTREAMTraceCapture) {
				DSTREAMTraceCapture dstream = (DSTREAMTraceCapture)traceCapture;
				dstream.setTraceMode(DSTREAMTraceCapture.TraceMode.valueOf(traceMode));
			} else if (traceCapture instanceof FMTraceCapture) {
				FMTraceCapture dstream = (FMTraceCapture)traceCapture;
				dstream.setTraceMode(com.belbelio.debug.dtsl.components.FMTraceCapture.TraceMode.valueOf(traceMode));
			}
			
		} else {
			String formatterMode = platformManager.getFormatterModeForCapture(traceCapture.getName());
			// With no formatter mode configured, on-chip sinks keep whatever mode they already
			// have.
			if (!Tools.isNullOrEmpty(formatterMode)) {
				FormatterMode mode = FormatterMode.valueOf(formatterMode);
				if (traceCapture instanceof ETBTraceCapture) {
					((ETBTraceCapture)traceCapture).setFormatterMode(mode);
				} else if (traceCapture instanceof TMCETBTraceCapture) {
					((TMCETBTraceCapture)traceCapture).setFormatterMode(mode);
				}
			}
		}
	}
	
	/**
	 * Set formatter mode on trace sink CSTPIU or ETS
	 * @param traceCapture
	 */
	private void setTpiuOrEtsFormatterMode(ITraceCapture traceCapture) {
		String formatterMode = platformManager.getFormatterModeForCapture(traceCapture.getName());
		String traceSinkDeviceName = getTraceSinkDeviceName(traceCapture);
		if (traceSinkDeviceName != null) {
			IDevice dev = configuration.getDeviceInterface(traceSinkDeviceName);
			if (dev instanceof ConnectableFormattingFlushingTraceDevice) {
				FormatterMode m;
				// TPIU/ETS sinks default to CONTINUOUS when no formatter mode is configured,
				// unlike on-chip sinks.
				if (Tools.isNullOrEmpty(formatterMode)) {
					m = FormatterMode.CONTINUOUS;
				} else {
					m = FormatterMode.valueOf(formatterMode);
				}
				((ConnectableFormattingFlushingTraceDevice)dev).setFormatterMode(m);
			}
  		}
	}
	
	/**
	 * Enable disable port on any connected funnel for trace source based on current platform
	 * and path to sink
	 * @param tm - source trace device
	 * @param enabled - state to set the port
	 * @throws DTSLException - thrown if any associated device fails to configure
	 */
	void enableFunnelPortForSource(ITraceSource tm, boolean enabled) throws DTSLException
	{
		// Each tuple pairs a funnel device name with the funnel port this source feeds. Names that
		// do not resolve to a CSFunnel are skipped.
		String sourceName = tm.getName();
		List<Tuple<String, Integer>> connectedFunnels = platformManager.getConnectedFunnels(sourceName);
		for (Tuple<String, Integer> funnelDetail: connectedFunnels) {
			IDevice dev = configuration.getDeviceInterface(funnelDetail.ta);
			if (dev instanceof CSFunnel) {
				CSFunnel funnel = (CSFunnel)dev;
				int funnelPort = funnelDetail.tb;
				if (enabled) {
					funnel.setPortEnabled(funnelPort);
				} else {
					funnel.setPortDisabled(funnelPort);
				}
			}
		}
	}
	
	/**
	 * Configure the CTI connected to a trace source if present on the current platform
	 * @param source - Source to enable
	 * @param enabled - If true then enable the trigger from the source to the CTI, otherwise disbale it
	 * @throws DTSLException - thrown if CTI configuration fails
	 */
	void enableCTIForSource(ITraceSource source, boolean enabled) throws DTSLException {
		String sourceName = source.getName();
		String ctiName = platformManager.getOutCTI(sourceName);
		int trigger = platformManager.getOutCTITrigger(sourceName);
		// Nothing happens when the platform names no CSCTI for this source or gives a negative
		// trigger. A negative trigger marks no trigger connection.
		IDevice cti = configuration.getDeviceInterface(ctiName);
		if (cti instanceof CSCTI) {
			if (trigger >= 0) {
				if (enabled) {
					((CSCTI)cti).enableInputEvent(trigger, configuration.getCtmChannelTrigger());
				} else {
					((CSCTI)cti).disableInputEvent(trigger, configuration.getCtmChannelTrigger());
				}
			}
		}
	}
	
	/**
	 * Configure the CTI connected to a trace sink if present on the current platform
	 * @param capture - Sink to enable
	 * @param enabled - If true then enable the trigger from the CTI to the sink, otherwise disbale it
	 * @throws DTSLException - thrown if CTI configuration fails
	 */
	void enableCTIForSink(ITraceCapture capture, boolean enabled) throws DTSLException {
		String sinkName = getTraceSinkDeviceName(capture);
		if (sinkName != null) {
			String ctiName = platformManager.getInCTI(sinkName);
			int trigger = platformManager.getInCTITrigger(sinkName);
			IDevice cti = configuration.getDeviceInterface(ctiName);
			if (cti instanceof CSCTI) {
				// As for sources, a negative trigger or a missing CSCTI leaves the sink's CTI
				// untouched.
				if (trigger >= 0) {
					if (enabled) {
						((CSCTI)cti).enableOutputEvent(trigger, configuration.getCtmChannelTrigger());
					} else {
						((CSCTI)cti).disableOutputEvent(trigger, configuration.getCtmChannelTrigger());
					}
				}
			}
		}
	}
	
	private void setTpiuOrEtsEnabled(boolean enabled)
	{
		// The first CSTPIU takes precedence over the ETS. When both are absent, no device is
		// switched.
		String deviceName = platformManager.getFirstDeviceOfType("CSTPIU"); //$NON-NLS-1$

		if (deviceName == null) {
			deviceName = platformManager.getETS();
		}

		if (deviceName != null) {
			IDevice traceDev = configuration.getDeviceInterface(deviceName);			
			if (traceDev instanceof ConnectableFormattingFlushingTraceDevice) {
				((ConnectableFormattingFlushingTraceDevice)traceDev).setEnabled(enabled);
			}
		}		
	}
	
	/**
	 * Get name of device considered the sinks
	 * @param traceCapture - capture object that may be connected to sink
	 * @return name of sink device, or name of traceCapture if it is intrinsic or sink is not found
	 */
	String getTraceSinkDeviceName(ITraceCapture traceCapture)
	{
		// A capture resolves to the TPIU/ETS if routed through it, or to the RDDI sink name for
		// stored streaming over IO. Otherwise it resolves to its own name. The result can be null
		// only on the TPIU/ETS path.
		String traceSinkDeviceName = traceCapture.getName();
		if (traceCapture.captureIsViaTpiuOrEts()) {
			traceSinkDeviceName = platformManager.getFirstDeviceOfType("CSTPIU"); //$NON-NLS-1$
			if (traceSinkDeviceName == null) {
				traceSinkDeviceName = platformManager.getETS();
			}
		} else if (traceCapture.captureIsViaIO() && (traceCapture instanceof StoredStreamingTraceCapture)) {
			IStreamingTraceCapture streamingCapture = ((StoredStreamingTraceCapture)traceCapture).getStreamingTrace();
			if (streamingCapture instanceof RDDIStreamingTraceCapture) {
				traceSinkDeviceName = ((RDDIStreamingTraceCapture)streamingCapture).getSinkName();
			}
		}
		return traceSinkDeviceName;
	}
	
	/**
	 * Find any trace sources that should be automatically associated with the capture
	 * and register them
	 * @param capture - capture interface to register sources with
	 * @throws DTSLException
	 */
	void registerTraceSources(ITraceCapture capture) throws DTSLException {
		if (capture != null) {
			List<String> enabledTraceSources = getEnabledTraceSourceNames();
			String traceCaptureName = capture.getName();
			String traceSinkDeviceName = getTraceSinkDeviceName(capture);
			// Fall back to the capture name when no sink device resolves. Source paths are then
			// looked up against the capture itself.
			String sink = traceSinkDeviceName == null ? traceCaptureName : traceSinkDeviceName;
			if (sink != null) {
				// Only sources with a platform path to this sink are registered. Sources on other
				// sinks stay with their own capture.
				for (String srcName : enabledTraceSources) {
					if (!platformManager.getPathDevices(srcName, sink).isEmpty()) {
						IDevice src = configuration.getDeviceInterface(srcName);
						if (src instanceof ITraceSource) {
							// Skip sources this capture already holds, so repeated configuration
							// never registers a source twice.
							if (capture.findTraceSourceByName(src.getName()) == null) {
								String coreName = platformManager.getCoreNameForTraceSource(srcName);
								if (Tools.isNullOrEmpty(coreName)) {
									capture.addTraceSource((ITraceSource)src);
								} else {
									IDevice core = configuration.getDeviceInterface(coreName);
									// If the core named for this source is not in the
									// configuration, the source is silently not registered.
									if (core != null) {
										try {
											// Register the source with the ID of its core
											capture.addTraceSource((ITraceSource)src, core.getID());
										} catch(DTSLException e) {
											// if we failed to add the TS with the core id and we have a BBB then
											// we assume this BBB is a non-core based one and skip it
											if (src instanceof BBBTraceSource) {
												// do nothing, so we drop out, a no op
											} else {
												throw e;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Set trace component order for trace capture based on current configuration
	 * @param traceCapture - trace capture to configure
	 */
	void setTraceComponentOrder(ITraceCapture traceCapture) {
		String traceSinkDeviceName = getTraceSinkDeviceName(traceCapture);
		// A TPIU/ETS capture with no TPIU or ETS on the platform keeps its previous component
		// order.
		if (traceSinkDeviceName != null) {
			List<String> componentOrder = platformManager.getTraceComponentOrder(traceSinkDeviceName, getEnabledTraceSourceNames());
			List<ITraceDevice> deviceList = new ArrayList<ITraceDevice>();
			// The device list follows the platform's component order. Names that are not
			// ITraceDevice are dropped without leaving a gap.
			ListIterator<IDevice> it = configuration.getDevicesFromNameList(componentOrder).listIterator();
			while (it.hasNext()) {
				IDevice device = it.next();
				if (device instanceof ITraceDevice)	{
					deviceList.add((ITraceDevice)device);
				}
			}
			traceCapture.setTraceComponentOrder(deviceList);
		}		
	}
	
	/**
	 * Get list of enabled trace sources in the multi-session configuration
	 * @return list containing the names of the current enable trace sources
	 */
	List<String> getEnabledTraceSourceNames() {
		List<String> enabledSources = new ArrayList<String>();
		Collection<IDevice> devices = configuration.getDevices();
		for (IDevice device : devices) {
			if ((device instanceof ITraceSource) && ((ITraceSource)device).isEnabled()){
				enabledSources.add(device.getName());
			}
		}
		return enabledSources;
	}
	
	/**
	 * Set the managed device list based on those required to configure traceCapture
	 * @param traceCapture - trace capture for which to determine managed device list
	 */
	void addManagedTraceDevices(ITraceCapture traceCapture) {
		String traceCaptureName = traceCapture.getName();
		String traceSinkDeviceName = getTraceSinkDeviceName(traceCapture);
		String sink = traceSinkDeviceName == null ? traceCaptureName : traceSinkDeviceName;
		// The per-capture set persists across calls and only grows. Devices managed for earlier
		// source selections are never removed here.
		Set<IDeviceConnection> traceDevs = managedTraceDevices.get(traceCaptureName);
		if (traceDevs == null) {
			traceDevs = new LinkedHashSet<IDeviceConnection>();
			managedTraceDevices.put(traceCaptureName, traceDevs);
		}
		
		List<String> managedDevs = platformManager.generateManagedDevices(sink, getEnabledTraceSourceNames());
		for (IDevice device : configuration.getDevicesFromNameList(managedDevs)) {
			// Every device named by the platform, and the capture itself, must implement
			// IDeviceConnection, or the cast throws ClassCastException.
			traceDevs.add((IDeviceConnection)device);
		}
		// Ensure the trace capture device is also managed
		traceDevs.add((IDeviceConnection)traceCapture);
	}
}
