/*
 * Base for memory regions: stores a name, a description, an ID, an address range built from two
 * long bounds, and a list of memory parameters added later. The address class chosen for both
 * bounds decides the kind of range, and subclasses supply only the access size.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.configdatabase.internal.parser.IMemoryParameters;
import com.belbelio.debug.configdatabase.internal.parser.TrustZoneWorld;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32Normal;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32Secure;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32Virtual;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class inheriting from IMemoryRegion and implementing accessor methods.
 */

public abstract class MemoryRegion implements IMemoryRegion
{
	private final String name, description, id;

	private final IAddressRange range;
	/**
	 * Starts empty in both constructors and only grows; nothing here removes entries.
	 */
	private List<IMemoryParameters> mlps;
	
	MemoryRegion(String name, String descr,
			String id,long start ,long end)  throws AddressFormatException
	{
		this.name=name;
		// A null description is stored as an empty string by both constructors, so getDescription
		// never returns null.
		this.description= descr!=null ? descr: "";
		this.id=id;
		// This constructor always builds virtual ARM32 addresses; e.g. start 0x1000 and end 0x1FFF
		// give a range of two AddressARM32Virtual values.
		this.range= AddressRangeFactory.getAddressRange(
				new AddressARM32Virtual(start), 
				new AddressARM32Virtual(end));
		this.mlps=new ArrayList<IMemoryParameters>();
	}

	// Desc parameter may be null
	MemoryRegion(String guiName,String descr,
			       String id, long start, long end, TrustZoneWorld tzw)
			       throws AddressFormatException
	{
		this.name=guiName;
		this.description=descr!=null ? descr : "";
		this.id=id;
		this.mlps=new ArrayList<IMemoryParameters>();
		// Address kind follows the world: null gives virtual addresses, Secure gives secure ones,
		// and any other world gives normal ones.
		if (tzw==null)
		{
			
			this.range=AddressRangeFactory.getAddressRange(
					new AddressARM32Virtual(start), 
					new AddressARM32Virtual(end));
		}
		else 
		{
			if (tzw==TrustZoneWorld.Secure)
			{
				this.range=AddressRangeFactory.getAddressRange(
						new AddressARM32Secure(start), 
						new AddressARM32Secure(end));
			}
			else
			{
				this.range=AddressRangeFactory.getAddressRange(
						new AddressARM32Normal(start), 
						new AddressARM32Normal(end));
			}
		}
	}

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
	public IAddress getStartAddress() 
	{
		return range.getStart();
	}

	@Override
	public IAddress getEndAddress() throws AddressFormatException 
	{
		return range.getEnd();
	}

	@Override
	public String getId() 
	{
		return id;
	}
	
	@Override
	public abstract int getAccessSizeInBytes();
	
	IAddressRange getAddressRange()
	{
		return range;
	}
	
	/**
	 * Returns the live list, not a copy, so entries added through addMemoryParameters appear in
	 * it.
	 */
	List<IMemoryParameters> getMemoryParameters()
	{
		return this.mlps;
	}
	
	void addMemoryParameters(IMemoryParameters mp)
	{
		mlps.add(mp);
	}
}
