/*
 * Refers to a named register through a bit range and a shift amount. All three values are set in
 * the constructor, kept in final fields and read back through the interface getters.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.IBitRange;
import com.belbelio.debug.configdatabase.interfaces.IDeviceRegisterReference;

public class DeviceRegisterReference implements IDeviceRegisterReference
{
	private final String m_registerName;
	private final IBitRange m_bitRange;
	private final int m_bitShift;

	public DeviceRegisterReference(String name, IBitRange range, int shift)
	{
		m_registerName = name;
		m_bitRange = range;
		m_bitShift = shift;
	}
	
	@Override
	public IBitRange getBitRange()
	{
		return m_bitRange;
	}

	@Override
	public int getShift()
	{
		return m_bitShift;
	}

	@Override
	public String getRegisterName()
	{
		return m_registerName;
	}

}
