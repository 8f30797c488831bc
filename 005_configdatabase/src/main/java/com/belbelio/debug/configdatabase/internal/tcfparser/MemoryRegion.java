package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;

public class MemoryRegion implements IMemoryRegion
{

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public int getAccessSizeInBytes()
	{
		return 4;	// Hardcoded for NOC memory regions
	}

	@Override
	public IAddress getEndAddress() throws AddressFormatException
	{
		if (addressRange == null)
		{
			calculateAddressRange();
		}
		return addressRange.getEnd();
	}

	@Override
	public IAddress getStartAddress()
	{
		if (addressRange == null)
		{
			calculateAddressRange();
		}
		return addressRange.getStart();
	}

	/**
	 * The start is the base start plus the offset, e.g. base 0x20000000 with offset 0x100 gives
	 * 0x20000100; without a base the offset is the start. The range is cached, so offset, length
	 * and base must be set before the first start or end read. If the factory rejects the range,
	 * it stays null, the read fails with an IllegalArgumentException, and it is recomputed on the
	 * next read.
	 */
	private void calculateAddressRange()
	{
		IAddress start = offset;

		if (baseAddress != null)
		{
			start = baseAddress.addOffset(offset.getAddress());
		}
		try
		{
			addressRange = AddressRangeFactory.getAddressRange(start, length);
		}
		catch (AddressFormatException e)
		{
			addressRange = null;
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public String getId()
	{
		return canonicalName;
	}

	String name;
	String description;
	String canonicalName;
	IAddressRange addressRange;

	private String baseAddressName = null;
	private IAddress baseAddress = null;
	private IAddress offset;
	private long length;

	// Rest of the methods are package protected since this class
	// is only used within this package.
	void setName(String value)
	{
		name = value;
	}

	void setCanonicalName(String value)
	{
		canonicalName = value;
	}

	void setDescription(String value)
	{
		description = value;
	}

	void setBaseAddressName(String base)
	{
		baseAddressName = base;
	}

	String getBaseAddressName()
	{
		return baseAddressName;
	}

	void setBaseAddress(IAddress address)
	{
		baseAddress = address;
	}

	void setOffset(IAddress addr)
	{
		offset = addr;
	}

	void setLength(long value)
	{
		length = value;
	}
}
