package com.belbelio.debug.flashprogrammer;

import java.util.List;
import java.util.Map;

/**
 * This collection of information is provided when a device is configured to be flashed.
 */
public interface IFlashDeviceInfo {

    /**
     * @return the optional name associated with this device
     */
    String getName();

    
    /**
     * @return the optional description associated with this device
     */
    String getDescription();

    
    /**
     * Returns the regions that could be flashed on this device
     * 
     * @return the regions to be programmed or null if all regions on the device can be programmed.
     */
    List<IFlashRegion> getRegions();
    
    
    /**
     * @return the method of flashing to use.
     */
    public IFlashMethodInfo getProgrammingMethodInfo(); 
    

    /**
     * @return the target script run before programming all regions
     */
    ITargetScript getSetupScript();

    
    /**
     * @return the target script run after programming all regions
     */
    ITargetScript getTeardownScript();
        
    
    /**
     * Returns the list of additional parameters required by the programming method.
     * @return the parameters indexed by key name.
     */
    Map<String, String> getParameters();
    
    
    /**
     * @return textual description of the type of device
     */
    String getType();
}
