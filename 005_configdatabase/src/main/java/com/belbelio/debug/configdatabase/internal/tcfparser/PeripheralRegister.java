/*
 * Holds one register read from a peripheral description and exposes it through
 * ISpecialFunctionRegister. The parser fills it through setters and field additions. getAddress
 * combines the base address and offset each time it is read, rather than storing a final address.
 */
package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.DisplayFormat;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;
import com.belbelio.debug.configdatabase.interfaces.ISpecialFunctionRegister;
import com.belbelio.debug.core.interfaces.addresses.IAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PeripheralRegister implements ISpecialFunctionRegister
{
	private Map<String, String> deviceNames;
	private int sizeInBytes;
	private List<IRegisterField> registerFields;
	private String description;
	private String canonicalName;
	private IAddress baseAddress;
	private String guiName;
	private AccessType access;
	private DisplayFormat preferredDisplayFormat;
	private long addressOffset;
	/**
	 * Reset value and mask stay null until their setters run, so an absent attribute can be told
	 * apart from a zero value.
	 */
	private Long resetValue;
	private Long resetMask;
	
	/**
	 * Defaults are no fields, size 0, read-write access, hex display and offset 0.
	 */
	PeripheralRegister(IMemoryMap memoryMap, PeripheralRegisterList parent)
	{
		this.registerFields = new ArrayList<IRegisterField>();
		this.sizeInBytes = 0;
		this.deviceNames = new HashMap<String, String>();
		this.access = AccessType.READ_WRITE;
		this.preferredDisplayFormat = DisplayFormat.HEX;
		this.addressOffset = 0;
	}

	public String getName()
	{
		return this.guiName;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getCanonicalName()
	{
		return this.canonicalName;
	}

	public Map<String, String> getDeviceNames()
	{
		return this.deviceNames;
	}

	public int getSizeInBytes()
	{
		return this.sizeInBytes;
	}

	public AccessType getAccessType()
	{
		return this.access;
	}

	/**
	 * Returns the backing list itself, in the order the fields were added.
	 */
	public Iterable<IRegisterField> getRegisterFields()
	{
		return this.registerFields;
	}

	public DisplayFormat getPreferredDisplayFormat()
	{
		return this.preferredDisplayFormat;
	}

	/**
	 * Also records the name in deviceNames under the "<default_device>" key; a later call
	 * overwrites both.
	 */
	public void setCanonicalName(String name)
	{
		this.canonicalName = name;
		this.deviceNames.put("<default_device>", this.canonicalName);
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public void setGuiName(String guiName)
	{
		this.guiName = guiName;
	}

	public void addField(IRegisterField field)
	{
		this.registerFields.add(field);
	}

	public void setSizeInBytes(int size)
	{
		this.sizeInBytes = size;
	}
	
	public void setBaseAddress(IAddress address)
	{
		this.baseAddress = address;
	}
	
	
	public void setAccess(AccessType accessType)
	{
		this.access = accessType;
	}
	
	void setDisplayFormat(DisplayFormat format)
	{
		this.preferredDisplayFormat = format;
	}
	

	/**
	 * With no base address the result is null whatever the offset is. Otherwise the stored offset
	 * is applied with addOffset; for example, a base of 0x40000000 with offset 0x24 returns
	 * base.addOffset(0x24).
	 */
	public IAddress getAddress()
	{
		if (this.baseAddress == null)
		{
			return null;
		}
		return this.baseAddress.addOffset(this.addressOffset);
	}

	public void setOffset(long offset)
	{
		this.addressOffset = offset;
	}


	public Long getResetValue()
	{
		return this.resetValue;
	}

	/**
	 * The primitive argument is boxed, so once this is called the getter no longer returns null.
	 */
	public void setResetValue(long resetValue)
	{
		this.resetValue = resetValue;
	}

	public Long getResetMask()
	{
		return this.resetMask;
	}

	public void setResetMask(long resetMask)
	{
		this.resetMask = resetMask;
	}

}
