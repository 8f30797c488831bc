/*
 * Presents a parsed Elf_Ehdr as a read-only IElfHeader. Section and segment counts and the
 * name-table index come from Elf_Ehdr accessor methods and are narrowed to int. The identification
 * bytes are indexed out of e_ident.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IElfHeader;
import com.belbelio.imagereaders.elf.Elf_Ehdr;

import java.nio.ByteOrder;

/**
 * The ELF Header class. This contains information about the ELF file and 
 * pointers to the segment and section tables.
 * 
 * This class mostly wraps an 'Elf_Ehdr' object.
 * 
 */
public class ELFHeader implements IElfHeader
{	
	private final Elf_Ehdr header;

	@Override
	public String toString()
	{
		return header.toString();
	}

	/**
	 * Keeps the given header reference as is and performs no validation.
	 */
	protected ELFHeader(Elf_Ehdr header) throws ImageReaderException
	{
		this.header = header;
	}
	
	public int getType()
	{
		return header.e_type;
	}
	
	public int getMachine()
	{
		return header.e_machine;
	}
	
	public long getVersion()
	{
		return header.e_version;
	}

	public long getEntry()
	{
		return header.e_entry;
	}

	public long getOffsetToSegmentHeaderTable()
	{
		return header.e_phoff;
	}

	public long getOffsetToSectionHeaderTable()
	{
		return header.e_shoff;
	}

	public long getFlags()
	{
		return header.e_flags;
	}

	public int getEhsize()
	{
		return header.e_ehsize;
	}

	public int getSegmentHeaderEntrySize()
	{
		return header.e_phentsize;
	}

	public int getNumberOfSegmentHeaders()
	{
		return (int)header.getNumberOfSegmentHeaders();
	}

	public int getSectionHeaderEntrySize()
	{
		return header.e_shentsize;
	}

	public int getNumberOfSectionHeaders()
	{
		return (int)header.getNumberOfSectionHeaders();
	}

	public int getSectionStringTableIndex()
	{
		return (int)header.getIndexOfSectionNameTable();
	}

	public byte getEIClass()
	{
		return header.e_ident[EI_CLASS];
	}
	
	public byte getEIData()
	{
		return header.e_ident[EI_DATA];
	}

	public byte getEIOSAbi()
	{
		return header.e_ident[EI_OSABI];
	}

	public byte getEIAbiVersion()
	{
		return header.e_ident[EI_ABIVERSION];
	}

	/**
	 * Only ELFDATA2LSB maps to little-endian; every other EI_DATA value, including invalid ones,
	 * reports big-endian.
	 */
	public ByteOrder getByteOrder()
	{	
		return header.e_ident[EI_DATA] == ELFDATA2LSB ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
	}
}
