/*
 * Builds a debug configuration from the platform description named by the root connection's config
 * file. The constructor opens that description through a string-based platform manager, then hands
 * the same manager to trace and SMP helper managers, which most public methods call through. Name
 * lookups go through the platform manager and are turned into device interfaces with
 * getDeviceInterface; several helpers drop names that yield no device. Each device added through
 * addDeviceInterface also gets memory-access address filters built from the platform's access
 * ports. CTM channel numbers are picked on each call by whether the platform is v8.
 */
package com.belbelio.debug.dtsl.configurations;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.components.AHBAP;
import com.belbelio.debug.dtsl.components.AHBMemAPAccessor;
import com.belbelio.debug.dtsl.components.APB4MemAPAccessor;
import com.belbelio.debug.dtsl.components.AXIAP;
import com.belbelio.debug.dtsl.components.AXIMemAPAccessor;
import com.belbelio.debug.dtsl.components.AxBMemAPAccessor;
import com.belbelio.debug.dtsl.components.CSFunnel;
import com.belbelio.debug.dtsl.components.Device;
import com.belbelio.debug.dtsl.components.IMemoryAccess;
import com.belbelio.debug.dtsl.components.MEMAP;
import com.belbelio.debug.dtsl.impl.IRootConnection;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IDeviceConnection;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.pce.componentDB.impl.DeviceInfoNames;
import com.belbelio.pce.manager.PlatformManagerFactory;
import com.belbelio.pce.manager.StringBasedPlatformManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConfigurationBaseSDF extends DTSLv1 {

	/**
	 * Bus width used for an AXI-AP whose platform bus width item is an empty string.
	 */
	private static final int DEFAULT_AXI_BUS_WIDTH = 64;

	/**
	 * CTM channel numbers for non-v8 platforms; the _V8 set below replaces them when the platform
	 * manager reports v8, e.g. stop is 0 here but 2 on v8.
	 */
	private static final int CTM_CHANNEL_SYNC_STOP = 0;
	private static final int CTM_CHANNEL_SYNC_START = 1;
	private static final int CTM_CHANNEL_TRACE_TRIGGER = 2;
	
	private static final int CTM_CHANNEL_SYNC_STOP_V8 = 2;
	private static final int CTM_CHANNEL_SYNC_START_V8 = 1;
	private static final int CTM_CHANNEL_TRACE_TRIGGER_V8 = 3;

	/**
	 * Assigned once in the constructor and shared with both helper managers created there.
	 */
	protected StringBasedPlatformManager platformManager = null;
	protected TraceConfigurationManager traceManager = null;
	protected SMPConfigurationManager smpManager = null;
	
	public ConfigurationBaseSDF(IRootConnection root) throws DTSLException
	{
		super(root);
		File configFile = null;
		// A null config file name passes a null File to the factory instead of failing here.
		if (root.getConfigFile()!=null)
		{
			configFile = new File(root.getConfigFile());
		}
		try {
	    	// Any exception from the factory is wrapped in a DTSLException naming the file, so
	    	// construction stops before the helpers exist.
	    	platformManager = PlatformManagerFactory.createStringBasedPlatformManager(configFile);
		} catch (Exception ex) {
			throw new DTSLException(Messages.UNABLE_TO_OPEN_SDF_FILE_AT.getLocalisedValue(root.getConfigFile()),ex);
		}
		
		// create trace and smp configuration helpers
		traceManager = new TraceConfigurationManager(this, platformManager);
		// Both helpers need the platform manager assigned above, so they must be created after it.
		smpManager = new SMPConfigurationManager(this, platformManager);
	}

	@Override
	public void addTraceCaptureInterface(ITraceCapture traceCapture) throws DTSLException 
	{
		super.addTraceCaptureInterface(traceCapture);
		// The capture is registered with the base class first, then tracked by the trace manager
		// as well.
		traceManager.addTraceCaptureInterface(traceCapture);
	}

	public List<String> getPathDevices(String source, String dest)
	{
		return platformManager.getPathDevices(source, dest);
	}
	
	public void createTraceCapture() {
	}

	public List<IDevice> getTraceSourcesForCluster(String clusterName)
	{
		return getTraceSourcesForCores(platformManager.getClusterCores(clusterName));
	}
	
	public List<IDevice> getTraceSourcesForCoreType(String coreType)
	{
		return getTraceSourcesForCores(platformManager.getCoreTypeCores(coreType));
	}
	
	/**
	 * Maps each core to its trace source name, then to a device; cores whose source yields no
	 * device are skipped, so the result can be shorter than coreNames and is empty for an empty
	 * list.
	 */
	private List<IDevice> getTraceSourcesForCores(List<String> coreNames)
	{
		List<IDevice> sources = new ArrayList<>();
		
		for (String corename : coreNames)
		{
			IDevice source = getDeviceInterface(platformManager.getTraceSourceForCore(corename));
			if (source != null)
			{
				sources.add(source);
			}
		}
		return sources;
	}
	
	/**
	 * Helper method to create an enable all configured ports on a funnel.
	 * @param funnelName name of funnel to create.
	 * @return Funnel object.
	 * @throws DTSLException
	 */
	public CSFunnel createFunnel( String funnelName ) throws DTSLException
	{
		CSFunnel funnel = new CSFunnel(this, findDevice(funnelName), funnelName);
		
		// Disabling every port first leaves only the ports the platform lists as enabled switched
		// on after configureFunnel.
		funnel.setAllPortsDisabled();
		configureFunnel(funnel);
		
		return funnel;
	}
	
	/**
	 * Helper method to enable all configured ports on a funnel
	 * @param funnel
	 * @throws DTSLException
	 */
	void configureFunnel(CSFunnel funnel) throws DTSLException
	{
		// Port numbers come from the platform entry matching the funnel's name; ports not listed
		// are left unchanged.
		for (Integer port : platformManager.getEnabledFunnelPorts(funnel.getName()))
		{
			funnel.setPortEnabled(port);
		}
	}
	
	@Override
	public void addDeviceInterface(IDevice device) throws DTSLException {
		// Filters are built after the base class has added the device, so each device added this
		// way gets filters for all platform access ports.
		super.addDeviceInterface(device);
		registerFilters(device);
	}
	
        @Override
	public void addDevice(IDevice device)
	{
		super.addDevice(device);
		// The cast below requires any device whose platform type contains SystemControl to be an
		// IDeviceConnection; addManagedDevice ignores repeats.
		String deviceType = platformManager.getDeviceType(device.getName());
		 
		if (deviceType.contains("SystemControl")) {
			
			addManagedDevice((IDeviceConnection) device);
		}
	}

	public void registerFilters(IDevice device) throws DTSLException {
		// Nothing is registered unless the platform contains a device named CSMEMAP.
		if (platformManager.deviceExists("CSMEMAP")) {
			
			// Every access port in the platform is used, not only ports tied to the given device.
			List<String> apsForDevice = platformManager.getAccessPorts();

			List<IMemoryAccess> accessors = new ArrayList<IMemoryAccess>();

			// group the apTypes using a LinkedHashMap so that order is preserved
			Map<String, List<String>> apTypes = new LinkedHashMap<String, List<String>>();
			// Groups AP names by type in first-seen order, e.g. A:AHB-AP, B:APB-AP, C:AHB-AP gives
			// AHB-AP to [A, C] and APB-AP to [B].
			for (String apName : apsForDevice) {
				String apType = platformManager.getApType(apName);
				List<String> currentApTypeList = apTypes.get(apType);
				
				if (currentApTypeList == null) {
					currentApTypeList = new ArrayList<String>();
					apTypes.put(apType, currentApTypeList);
				}
				
				currentApTypeList.add(apName);
			}
			
			// add filters with the number of each type as appropriate
			 for (Map.Entry<String, List<String>> entry : apTypes.entrySet()) {
				 String apType = entry.getKey();
				 List<String> apNames = entry.getValue();
				 
				 // i is the AP's position inside its type group, so two AHB-APs get prefixes AHB_0
				 // and AHB_1 while a lone APB-AP keeps plain APB.
				 for (int i = 0; i < apNames.size(); i++)
				 {
					 String apName = apNames.get(i);
					 IDevice apDevice = getDeviceInterface(apName);
	
					 
					// add identity string to address filter if there is more than one of this
					// type of ap.
					String identStr = apNames.size() > 1 ? "_"+String.valueOf(i) : "";
						
					// apIndex also goes into each accessor's localized description.
					int apIndex = platformManager.getApIndex(apName);

					// only register MEM-APs
					if (apIndex >= 0) {

						// Each branch casts the device to the class for its type, so a device of
						// another class throws ClassCastException; AP types not matched here and
						// not empty get no accessor.
						if (apType.equals("AHB-AP") || apType.equals("AHB-AP-M")) 
						{
							String prefix = "AHB"+identStr;
							String desc = Messages.MEMAP_DESCRIPTION.getLocalisedValue("AHB", apIndex, apName);
							accessors.add(new AHBMemAPAccessor(prefix, (AHBAP)apDevice, desc));
						}
						else if (apType.equals("APB-AP")) 
						{
							String prefix = "APB"+identStr;
							String desc = Messages.MEMAP_DESCRIPTION.getLocalisedValue("APB", apIndex, apName);
							accessors.add(new AxBMemAPAccessor(prefix, (MEMAP)apDevice, desc));
						}
						else if (apType.equals("APB4-AP")) 
						{
							String prefix = "APB4"+identStr;
							String desc = Messages.MEMAP_DESCRIPTION.getLocalisedValue("APB4", apIndex, apName);
							accessors.add(new APB4MemAPAccessor(prefix, (MEMAP)apDevice, desc));
						}
						else if (apType.equals("AXI-AP")) 
						{
							String prefix = "AXI"+identStr;
							String desc = Messages.MEMAP_DESCRIPTION.getLocalisedValue("AXI", apIndex, apName);
							
							// An empty bus width item falls back to 64; a non-numeric one makes
							// parseInt throw NumberFormatException.
							String bwStr = platformManager.getDeviceInfoItem(apName, DeviceInfoNames.AXI_BUS_WIDTH);
							int busWidth = !bwStr.isEmpty() ? Integer.parseInt(bwStr) : DEFAULT_AXI_BUS_WIDTH;
							accessors.add(new AXIMemAPAccessor(prefix, (AXIAP)apDevice, desc, busWidth));
						}
						else if (apType.isEmpty())
						{
							// AP with no name
							String prefix = "MEMAP"+identStr;
							String desc = Messages.MEMAP_DESCRIPTION.getLocalisedValue("MEMAP", apIndex, apName);
							accessors.add(new AxBMemAPAccessor(prefix, (MEMAP)apDevice, desc));
						}
					}
				}
			}
	
			// registerAddressFilters is called only when at least one accessor was built.
			if (!accessors.isEmpty()) {
				device.registerAddressFilters(accessors);
			}
		}
	}

	/**
	 * Names that yield no device are dropped; the rest keep input order.
	 */
	public List<IDevice> getDevicesFromNameList(List<String> deviceNameList) {
		return deviceNameList.stream()
			.map( i -> getDeviceInterface(i))
			.filter(i -> i != null)
			.collect(Collectors.toList());
	}

	public int getCtmChannelStop() {
		return platformManager.isV8Platform() ? CTM_CHANNEL_SYNC_STOP_V8 : CTM_CHANNEL_SYNC_STOP;
	}

	public int getCtmChannelStart() {
		return platformManager.isV8Platform() ? CTM_CHANNEL_SYNC_START_V8 : CTM_CHANNEL_SYNC_START;
	}
	
	public int getCtmChannelTrigger() {
		return platformManager.isV8Platform() ? CTM_CHANNEL_TRACE_TRIGGER_V8 : CTM_CHANNEL_TRACE_TRIGGER;
	}
	
	public IDevice getTraceSourceForCore(String coreName)
	{
		// Combines the trace source name lookup below with getDeviceInterface.
		return getDeviceInterface(getTraceSourceNameForCore(coreName));
	}
	
	public String getTraceSourceNameForCore(String coreName)
	{
		return platformManager.getTraceSourceForCore(coreName);
	}
	
	public String getCTINameForCore(String coreName)
	{
		return platformManager.getCTIForCore(coreName);
	}
	
	public void setTraceSourceEnabled(String traceSource, boolean enabled) throws DTSLException
	{
		// The cast runs before the null check, so a device that exists but is not an ITraceSource
		// throws ClassCastException instead of the DTSLException.
		ITraceSource tm = (ITraceSource)getDeviceInterface(traceSource);
		if (tm == null)
			throw new DTSLException(Messages.ERROR_ENABLING_NONE_EXISTANT_TRACE_SOURCE.getLocalisedValue(traceSource));
		
		traceManager.setTraceSourceEnabled(tm, enabled);
	}

	public void setupCTISyncSMP() throws DTSLException {
		smpManager.setupCTISyncSMP();
	}

	public void setupSimpleSyncSMP() throws DTSLException {
		smpManager.setupSimpleSyncSMP();
	}
	
	public void setupCTISyncBigLittle(List<List<String>> blcores) throws DTSLException 
	{
		smpManager.setupCTISyncBigLittle(blcores);
	}
	
	public void setupSimpleSyncBigLittle(List<List<String>> blcores) throws DTSLException 
	{
		smpManager.setupSimpleSyncBigLittle(blcores);
	}
	
	public void registerCoreForCrossSync(Device core) throws DTSLException 
	{
		smpManager.registerCoreForCrossSync(core);
	}
	
	public void setCrossSyncEnabled(Device core, boolean enabled) throws DTSLException
	{
		smpManager.setCrossSyncEnabled(core, enabled);
	}
	
	public void setTraceCaptureEnabled(ITraceCapture capture, boolean enabled) throws DTSLException 
	{
		traceManager.setTraceCaptureEnabled(capture, enabled);
	}

	public void enableTraceCapture(String captureName) throws DTSLException 
	{
		traceManager.enableTraceCapture(captureName);

	}

	public void configureTraceCapture() throws DTSLException {
		traceManager.configureTraceCapture();
	}

	public void setContextIDEnabled(IARMCoreTraceSource xtm, boolean enabled, String sizeStr) throws DTSLException {
		traceManager.setContextIDEnabled(xtm,enabled,sizeStr);
	}
	
	public void setPortWidth(int width) throws DTSLException 
	{
		traceManager.setPortWidth(width);
	}
	
	public void setTraceBufferSize(String sizeStr) throws DTSLException
	{
		traceManager.setTraceBufferSize(sizeStr);
	}

	public void configureTraceCapture(String traceSink) throws DTSLException{
		traceManager.configureTraceCapture(traceSink);
	}

	public void configureTraceCapture(List<String> traceSinks) throws DTSLException {
		// The trace manager takes the sinks as an array.
		traceManager.configureTraceCapture(traceSinks.toArray(new String[0]));
	}
	
	public void addManagedDevice(IDeviceConnection dev) 
	{
	    // Skips devices already in the list, so calls from addDevice and direct calls leave one
	    // entry per device.
	    if (!m_ManagedDevices.contains(dev)) {
	        m_ManagedDevices.add(dev);
	    }
	}
	
	@Override
	public void postRDDIConnect() throws DTSLException {
		super.postRDDIConnect();
		// Secure debug setup runs after the base class's post-connect work and uses the platform
		// description.
		secureDebugInitIfRequired(platformManager);
	}
	
	/**
	 * Find a device to use for memory accesses through a trace sink.
	 * 
	 * This is a very simplistic solution that returns the first
	 * MEM-AP specific device (AXI or AHB) it finds if one exists. 
	 * 
	 * If there is no MEM-AP specific device it tries to find the core from the funnel or TPIU connected to the ETM.
	 * 
	 * @param sink - trace sink
	 * @return IDevice interface if one can be located, null
	 */
	public IDevice findMemoryDevice(String sink) 
	{
		IDevice ahb = null;
		
		// Scans every device: the first AXI-AP returns at once, while the last AHB-AP seen is
		// kept, so any AXI-AP wins over AHB-APs whatever their order.
		for (IDevice device : this.getDevices())
		{
			if (device instanceof AXIAP) return device;
			if (device instanceof AHBAP) ahb = device;
		}
		if (ahb!=null)
			return ahb;
		
		// Fallback chain: sink to its trace source, that source to its core name, core name to
		// device.
		return getDeviceInterface(platformManager.getCoreNameForTraceSource(platformManager.getSourceForTraceSink(sink)));
	}
	
	public  IDevice getMemAccessDevice(String deviceName)
	{
		// Looks up the device's parent in the platform description, not the named device itself.
		return getDeviceInterface(platformManager.getParentDevice(deviceName));
	}
	
	public long getBaseAddress(String deviceName)
	{
		return platformManager.getBaseAddress(deviceName);
	}
}
