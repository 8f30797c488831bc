package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.components.ClusterThreadEnumerator;

import java.util.List;

/**
 * Represents a group of devices. Devices can either be cores, clusters or system level devices. 
 *
 */
public interface ICluster {
    String getName();
    List<IDevice> getDevices();
    /**
     * Integer thread numbers, the same element type as IDevice.getThreadList and the threadList
     * parameter of setHWBreak.
     */
    List<Integer> getThreadList();
    public void setEnumerator(ClusterThreadEnumerator enumerator);
}
