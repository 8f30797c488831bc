/*
 * Groups a named list of devices and answers thread queries through an optional enumerator that is
 * attached after construction. Until an enumerator is set, the thread list is empty.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.ICluster;
import com.belbelio.debug.dtsl.interfaces.IDevice;

import java.util.Collections;
import java.util.List;

/**
 * Cluster implementation.
 * Clusters represent a named set of devices within a single system.
 */
public class DeviceCluster implements ICluster
{
	private String m_name;
	private List<IDevice> m_devices;
	/**
	 * Stays null until setEnumerator is called, and getThreadList checks for that.
	 */
	private ClusterThreadEnumerator m_threadLister;
	
	public DeviceCluster(String name, List<IDevice> devices)
	{
		m_name = name;
		m_devices = devices;
	}
	
	@Override
	public void setEnumerator(ClusterThreadEnumerator threadLister)
	{
		m_threadLister = threadLister;
	}

	public String getName()
	{
		return m_name;
	}

	@Override
	public List<IDevice> getDevices()
	{
		return m_devices;
	}

	public List<Integer> getThreadList()
	{
		// Passes this cluster itself to the enumerator. With no enumerator set, it returns the
		// shared immutable empty list rather than null.
		if (null != m_threadLister)
		{
			return m_threadLister.getThreadList(this);
		}
		
		return Collections.emptyList();
	}

}
