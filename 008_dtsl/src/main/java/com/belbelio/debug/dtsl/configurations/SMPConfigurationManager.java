package com.belbelio.debug.dtsl.configurations;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.components.CSCTI;
import com.belbelio.debug.dtsl.components.CTISyncSMPDevice;
import com.belbelio.debug.dtsl.components.CTISynchronizer;
import com.belbelio.debug.dtsl.components.Device;
import com.belbelio.debug.dtsl.components.DeviceCluster;
import com.belbelio.debug.dtsl.components.RDDISyncSMPDevice;
import com.belbelio.debug.dtsl.components.SMPDevice;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.pce.componentDB.impl.DeviceInfoNames;
import com.belbelio.pce.manager.StringBasedPlatformManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Manage setup of SMP devices on the platform.
 */
@ParametersAreNonnullByDefault
public class SMPConfigurationManager
{
    StringBasedPlatformManager platformManager = null;
    
    ConfigurationBaseSDF configuration = null;
    CTISynchronizer synchronizer = null;

	public SMPConfigurationManager(ConfigurationBaseSDF configurationBaseSDF, StringBasedPlatformManager platformManager) throws DTSLException 
    {
        this.platformManager = platformManager;        
        this.configuration = configurationBaseSDF;
	}

	/** 
	 * Configure big.LITTLE devices taking the core order into account to pass it through to
	 * the connection name and for the core index to be in a sensible order. Uses the CTISyncSMPDevice
	 * 
	 * @param blcores Pair of lists of core names on the platform, big cores first.
	 * @throws DTSLException
	 */
	public void setupCTISyncBigLittle(List<List<String>> blcores) throws DTSLException
	{
		createBigLittleDev(blcores, true);
	}
	
	/** 
	 * Configure big.LITTLE devices taking the core order into account to pass it through to
	 * the connection name and for the core index to be in a sensible order. Uses the RDDISyncSMPDevice
	 * 
	 * @param blcores Pair of lists of core names on the platform, big cores first.
	 * @throws DTSLException
	 */
	public void setupSimpleSyncBigLittle(List<List<String>> blcores) throws DTSLException
	{
		createBigLittleDev(blcores, false);
	}
	 
	/** Utility function that configures big.LITTLE devices in both CTI and RDDI cases.
	 * 
	 * @param blcores Pair of lists of core names on the platform, big cores first.
	 * @param useCTIs Use CTISyncSMPDevice instead of RDDISyncSMPDevice.
	 * @throws DTSLException
	 */
	private void createBigLittleDev(List<List<String>> blcores, boolean useCTIs) throws DTSLException
	{
		// The insertion order is kept, so the big cluster always comes before LITTLE and core
		// indices follow that order.
		Map<String, List<String>> devClusterDefs = new LinkedHashMap<String, List<String>>();
		// Exactly two lists are accepted, big then LITTLE; any other count fails and the message
		// shows the whole input.
		if (blcores.size() != 2)
			throw new DTSLException(Messages.ERROR_CREATIN_BL_DEV.getLocalisedValue(blcores.toString()));			
		
        devClusterDefs.put("big", blcores.get(0));
        devClusterDefs.put("LITTLE", blcores.get(1));
               
        addMultiClusterSyncDevice("big.LITTLE", devClusterDefs, useCTIs);		
	}

    /**
     * Setup synchronization for all cores on the platform using CTIs
     * @throws DTSLException
     */
    public void setupCTISyncSMP() throws DTSLException
    {
    	createSMPDevices(true);
    }
    
    /**
     * Setup SMP devices for all cores on a platform with no support for CTI SMP
     * @throws DTSLException
     */
    public void setupSimpleSyncSMP() throws DTSLException
    {
    	createSMPDevices(false);
    }
    
    /**
     * utility used by both the CTI and RDDI sync device cases.
     * @param useCTIs If true try to configure a CTISyncSMPDevice, otherwise use RDDISyncSMPDevice.
     * @throws DTSLException
     */
    private void createSMPDevices(boolean useCTIs) throws DTSLException
    {
        // create SMP device for all standard clusters.
        for (Map.Entry<String, List<String>> clusterEntry : platformManager.getClusterInfo().entrySet())
        {
            // Filter out cores that have been excluded from the DTSL configuration.
        	List<String> includedCores = new ArrayList<String>();            
            for(String coreName : clusterEntry.getValue()) {
                // A core with no exclude setting gives a null string, which Boolean.valueOf reads
                // as false, so that core is included.
                boolean excluded = Boolean.valueOf(this.platformManager.getDeviceInfoItem(coreName, DeviceInfoNames.EXCLUDE_FROM_DTSL));
            	if (!excluded) { includedCores.add(coreName); }
            }            
            
            // A cluster left with one core or none gets no SMP device, since there is nothing to
            // synchronize it with.
            if (includedCores.size() > 1)
            {
                addSyncDevice(clusterEntry.getKey(), includedCores, useCTIs);
            }
        }

        // Create SMP devices for all multi-cluster SMP devices
        for (Map.Entry<String, List<String>> multiClusterEntry : platformManager.getMultiClusterInfo().entrySet())
        {
            // Filter out cores that have been excluded from the DTSL configuration.
        	List<String> includedCores = new ArrayList<String>();            
            for(String coreName : multiClusterEntry.getValue()) {
                boolean excluded = Boolean.valueOf(this.platformManager.getDeviceInfoItem(coreName, DeviceInfoNames.EXCLUDE_FROM_DTSL));
            	if (!excluded) { includedCores.add(coreName); }
            }
            
            if (includedCores.size() > 1)
            {
                // A multi-cluster key such as "X" produces the device name "X Multi-Cluster SMP".
                String connectionID = String.format("%s%s", multiClusterEntry.getKey(),
                                                    " Multi-Cluster SMP");
                addSyncDevice(connectionID, includedCores, useCTIs);
            }
        }

        // create SMP devices for heterogeneous core type groups that may exist in the platform.
        Map<String, List<String>> info = platformManager.getHeterogeneousDebugInfo();
        // The platform may report null or an empty map here; both mean no heterogeneous device is
        // created.
        if (info != null && info.size() > 0)
        {
            addMultiClusterSyncDevice("Multi-Cluster Heterogeneous SMP", info, useCTIs);
        }

    }
    
    /**
     * Add a Synchronized SMP device with the specified core interface devices,
     * using external CTIs if requested.
     * @param deviceName SMP device name.
     * @param cores The names of the core interfaces to include in the SMP device.
     * @param useCTIs If false then perform a simple non-CTI SMP connection.
     */
    private void addSyncDevice(String deviceName, List<String> cores, boolean useCTIs) throws DTSLException
    {
       // Every core is checked before anything is built, so a missing core or CTI throws without
       // leaving a half-made device registered.
       verifySMPCores(deviceName, cores, useCTIs);

       Map<IDevice, CTISyncSMPDevice.DeviceCTIInfo> ctiInfo = null;
       // With simple sync the map stays null, which makes createSyncDevice build an
       // RDDISyncSMPDevice.
       if (useCTIs)
       {
           ctiInfo = getCTIInfoForCores(cores);
       }
       // Create the SMP device and register with configuration.
       createSyncDevice(deviceName, configuration.getDevicesFromNameList(cores), ctiInfo);
    }
 
    
    /**
     * Add a Synchronized SMP device with the specified multi-cluster device
     * interfaces created from the specified core names, using external CTIs if requested.
     * @param deviceName SMP device name.
     * @param deviceClusterDefs Cluster names mapped to the names of the core interfaces to include in the SMP device.
     * @param useCTIs If false then perform a simple non-CTI SMP connection.
     */
    private void addMultiClusterSyncDevice(String deviceName, Map<String,List<String>> deviceClusterDefs, boolean useCTIs) throws DTSLException
    {
    	List<String> allCoreNames = new ArrayList<String>();
    	List<DeviceCluster> devClusters = new ArrayList<DeviceCluster>();
        for (Map.Entry<String,List<String>> multiClusterEntry :  deviceClusterDefs.entrySet())
        {
            List<String> includedCores = new ArrayList<String>();            
            for(String coreName : multiClusterEntry.getValue()) 
            {
                boolean excluded = Boolean.valueOf(platformManager.getDeviceInfoItem(coreName, DeviceInfoNames.EXCLUDE_FROM_DTSL));
            	if (!excluded) 
            	{ 
            		allCoreNames.add(coreName); 
            		includedCores.add(coreName); 
            	}
            }            

            // A cluster whose cores are all excluded is dropped instead of being added empty.
            if (includedCores.size() > 0)
            	devClusters.add(new DeviceCluster(multiClusterEntry.getKey(), configuration.getDevicesFromNameList(includedCores)));
        }

        // The two-core minimum counts across all clusters, so a one-core cluster still joins when
        // another cluster adds a core.
        if (devClusters.size() > 0 && allCoreNames.size() > 1)
        {
        	// This check runs on the filtered names, so excluded cores never need a device
        	// interface or a CTI.
        	verifySMPCores(deviceName, allCoreNames, useCTIs);
            Map<IDevice, CTISyncSMPDevice.DeviceCTIInfo> ctiInfo = null;
            if (useCTIs) { ctiInfo = getCTIInfoForCores(allCoreNames); }
        	
        	// Create the SMP device and register with the configuration.
        	createSyncDevice(deviceName, devClusters, ctiInfo);
        }
                
    }
    
    /**
     * Create the actual sync device.
     */
    private void createSyncDevice(String deviceName, List<?> devices,  Map<IDevice, CTISyncSMPDevice.DeviceCTIInfo> ctiInfo) throws DTSLException
    {
    	// A null or empty CTI map falls back to RDDI sync instead of building a CTI device with no
    	// triggers.
    	if (ctiInfo == null || ctiInfo.isEmpty() == true) 
    	{
    		SMPDevice smp = new RDDISyncSMPDevice(configuration, deviceName, devices);	        		
            configuration.addDeviceInterface(smp);
    	} else {
    		SMPDevice smp = new CTISyncSMPDevice(configuration, deviceName, devices, ctiInfo,
    											configuration.getCtmChannelStart(), configuration.getCtmChannelStop());
    		configuration.addDeviceInterface(smp);
    	}
    }
    
    /**
     * Throw an appropriately formatted exception if the core name cannot be located. Optionally a CTI existence check
     * can be performed.
     * 
     * @param deviceName Over-all multi-cluster device name.
     * @param cores Core names to verify.
     * @param verifyCTIsPresent True if we need to additionally verify that a CTI can be associated with the core - ignored
     * when performing simple RDDI sync.
     * @throws DTSLException
     */
    void verifySMPCores(String deviceName, List<String> cores, boolean verifyCTIsPresent) throws DTSLException
    {
        // The first failing core throws. The CTI check runs only for cores whose interface exists,
        // so a missing core is always reported as a missing core.
        for (String coreName : cores)
        {
            // Make sure we have the core interface to include in the device.
            IDevice core = configuration.getDeviceInterface(coreName);
            if (core == null)
            {
                throw new DTSLException(Messages.ERROR_CREATING_SMP_DEVICE_NO_CORE.getLocalisedValue(deviceName, coreName));                                                                    
            }
            else if (verifyCTIsPresent && getCTIInfoForCore(coreName) == null)
            {
                throw new DTSLException(Messages.ERROR_CREATING_SMP_DEVICE_NO_CTI.getLocalisedValue(deviceName, coreName));
            }
        }
    }

    /**
     * Register the specified core for cross synchronization. The core is only registered
     * if a CTI can be associated with it.
     * 
     * @param core core interface to register.
     * @throws DTSLException 
     */
    public void registerCoreForCrossSync(Device core) throws DTSLException
    {
        // The synchronizer is created on the first registration only, using the configuration's
        // CTM channel range, and is then shared by all later cores.
        if (synchronizer == null)
        {
          this.synchronizer = new CTISynchronizer(this.configuration, configuration.getCtmChannelStart(), configuration.getCtmChannelStop());
        }
        
        String invasive = platformManager.getDeviceInfoItem(core.getName(), 
        		com.belbelio.pce.componentDB.impl.DeviceInfoNames.CTI_INVASIVE_CONFIG);

        // Anything other than "true" (case-insensitive), including a null item, gives false.
        boolean invasiveCTIConfig = Boolean.parseBoolean(invasive);
        
        CTISyncSMPDevice.DeviceCTIInfo info = getCTIInfoForCore(core.getName());

        // Register the core for cross synchronization with the CSCTI it is attached to.
        if (info != null) 
        {
        	// A core with no usable CTI is skipped without an error, and setCrossSyncEnabled will
        	// later throw for it.
        	synchronizer.registerDevice(core, info.getCTI(), info, invasiveCTIConfig);
            // The CTI is handed to the configuration as a managed device once its core is
            // registered.
            configuration.addManagedDevice(info.getCTI());
        }
    }

    /**
     * Enable or disable synchronization for the specified core.
     * 
     * @param core Core device interface to alter sync status for.
     * @param enabled True to enable synchronization, and false to disable it.
     * @throws DTSLException 
     */
    public void setCrossSyncEnabled(Device core, boolean enabled) throws DTSLException
    {
        // This throws both for cores never registered and for cores whose registration was skipped
        // because no CTI was found.
        if (synchronizer != null && synchronizer.getDeviceCTI(core) != null)
        {
          synchronizer.setSynchEnabled(core, enabled, enabled);
        }
        else
        {
          throw new DTSLException(Messages.ERROR_CORE_UNREGISTERED_FOR_CROSS_SYNC.getLocalisedValue(core.getName()));
        } 
    }

    /**
     * Return CTI Info for the set of cores specified.
     * @param coreNames Cores to find CTI information for.
     * @return CTI Info containing out trigger that is linked to core CTI trigger input for the set of cores. 
     */
    Map<IDevice, CTISyncSMPDevice.DeviceCTIInfo> getCTIInfoForCores(Collection<String> coreNames)
    {
        // Create list of cores that can be synchronized based on CTI attached to them.
        Map<IDevice, CTISyncSMPDevice.DeviceCTIInfo> ctiInfo = new HashMap<IDevice, CTISyncSMPDevice.DeviceCTIInfo>();
        // Cores with no usable CTI are left out, so the result may hold fewer entries than
        // coreNames, or none.
        for (String coreName : coreNames)
        {
        	CTISyncSMPDevice.DeviceCTIInfo info = getCTIInfoForCore(coreName);
            if (info != null)
            {
                // Entries are keyed by the core's device interface, not by its name, to match how
                // the sync device looks them up.
                ctiInfo.put(configuration.getDeviceInterface(coreName), info);
            }
        }
        return ctiInfo;
    }

    /**
     * Return the CTI info record for the core.
     * @param coreName
     * @return CTI Info containing out trigger that is linked to core CTI trigger input, or null if none.
     */
    private CTISyncSMPDevice.DeviceCTIInfo getCTIInfoForCore(String coreName)
    {
        String ctiName = this.platformManager.getOutCTI(coreName);
        int outTrigger = this.platformManager.getOutCTITrigger(coreName);
        
        IDevice cti = configuration.getDeviceInterface(ctiName);
        
        // The DAP index is read for whichever CTI name the platform reports, even when no record
        // is returned below.
        int dapIndex = this.platformManager.getDapIndexForDevice(ctiName);

        // A negative trigger means no output trigger. A device that is not a CSCTI also gives
        // null, so callers treat both as "no CTI".
        if (outTrigger >= 0 && cti instanceof CSCTI)
        {
            return new CTISyncSMPDevice.DeviceCTIInfo((CSCTI)cti, -1 /* autoselect channels*/, outTrigger, 0, 0, dapIndex);
        }
        return null;
    }
}
