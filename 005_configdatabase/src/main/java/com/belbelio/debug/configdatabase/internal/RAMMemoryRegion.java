/*
 * A memory region for RAM that also reports its access width in bytes, either given by the caller
 * or fixed at 4 by the TrustZone-world constructor.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.parser.TrustZoneWorld;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;

/**
 * Extension of the memory region to describe RAM.
 */
public class RAMMemoryRegion extends MemoryRegion {

	/**
	 * Stays 0 unless a constructor sets it; it is the value getAccessSizeInBytes returns.
	 */
	private int byteWidth = 0;
	
    public RAMMemoryRegion(String name, String description, String id, long start, long end, int byteWidth) throws ConfigDatabaseException, AddressFormatException {
        super(name, description, id, start, end);
        this.byteWidth=byteWidth;
    }

	public RAMMemoryRegion(String guiName, String descr, String id,
			long start, long end, TrustZoneWorld tzw) throws AddressFormatException {
		super(guiName, descr, id, start, end, tzw);
		// This constructor takes no width argument, so it always uses 4-byte access.
		this.byteWidth=4;
	}

	@Override
	public int getAccessSizeInBytes() {
		return this.byteWidth;
	}
}
