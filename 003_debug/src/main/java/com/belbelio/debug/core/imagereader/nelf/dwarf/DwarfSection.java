/*
 * Wraps an ELF buffer and base address as a DWARF buffer that also carries a section address,
 * fixed at construction and returned unchanged by its getter.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;

public class DwarfSection extends DwarfBuffer
{
	private final long sectionAddress;
	
	public DwarfSection(IELFBuffer buffer, IAddress baseAddress, long sectionAddress)
	{
		super(buffer, baseAddress);
		
		this.sectionAddress = sectionAddress;
	}
	
	public long getSectionAddress()
	{
		return sectionAddress;
	}
}
