package com.belbelio.debug.dtsl;

import com.belbelio.debug.dtsl.components.ClusterThreadEnumerator;

import java.util.List;

/**
 * Represents a group of devices that can be managed by RDDI as a "Processor". This allows a device that is a multicore device
 * to be combined with other devices whose main work is reading and writing of data, but control is via the multicore device.
 * For example a memory sub system that is controlled by a multicore device. The cluster will report the number of cores and
 * work with the multicore device to allow the cores of that device to be read by the source selector. Control and halt/resume of 
 * devices are also managed via the multicore device.
 * It may also be worth noting that some clusters are created due to the way the RDDI protocol operates. This typically applies
 * to devices connected via RDDI-DAP where RDDI clients to not provide support for drivers to exist on top of the resulting
 * protocol. For example a RDDI-DAP based connection may be a ADIv5 connection and the developer would wish to concentrate on 
 * just memory access for the majority of the time.
 */
public interface ICluster
{

	/**
	 * Get the name of this cluster
	 * @return name
	 */
	String getName();
	
	/**
	 * Get the devices that form this cluster. Some of these will be the cores that are managed by the parent multicore device.
	 * @return the devices of this cluster
	 */
	List<IDevice> getDevices();
	
	/**
	 * Get the thread list for this cluster. The parent device must allocate these IDs and on saying 0 based indicies. This will
	 * merge other devices and clusters as well
	 * @return the thread IDs of this cluster
	 */
	List<Integer> getThreadList();
	
	/**
	 * Set the thread enumerator for this cluster.
	 */
	void setEnumerator(ClusterThreadEnumerator enumerator);
	
}
