/*
 * Memory region whose access size is fixed at four bytes.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;

/**
 * Sub class of MemoryRegion for Flash memory
 */

public class FlashMemoryRegion extends MemoryRegion 
{
	public FlashMemoryRegion(String name, String descr, String id, long start,
			long end) throws ConfigDatabaseException,
			AddressFormatException 
	{
		super(name, descr, id, start,end);
		// Field initializers run after super returns, so byteWidth is 0 during the super
		// constructor and becomes 4 only here.
		this.byteWidth=4;
	}
	
	@Override
	public int getAccessSizeInBytes() 
	{
		return byteWidth;
	}

	private int byteWidth=0;
}
