/*
 * Holds a device's class and type strings, fixed at construction and returned unchanged by the two
 * getters.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.IDeviceInfo;

/**
 * Impl for DeviceInfo
 */
public class DeviceInfo implements IDeviceInfo {
	
	private final String m_class;
	private final String m_type;	
	
	public DeviceInfo(String class_, String type)
	{
		m_class = class_;
		m_type = type;
	}
	
	public String getDeviceClass()
	{
		return m_class;
	}	
	
	public String getType()
	{
		return m_type;
	}

}
