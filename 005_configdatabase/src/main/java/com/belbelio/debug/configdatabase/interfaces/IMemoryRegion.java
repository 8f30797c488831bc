/*
 * Describes one memory region by id, name, description, start and end address, and access size.
 * Only the end-address getter may throw AddressFormatException.
 */
package com.belbelio.debug.configdatabase.interfaces;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;

public interface IMemoryRegion {
	public String getName();
	public String getDescription();
	public int getAccessSizeInBytes();
	public IAddress getStartAddress();
	public IAddress getEndAddress() throws AddressFormatException;
	public String getId();
}
