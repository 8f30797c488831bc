package com.belbelio.debug.core.interfaces.image.elf;

import java.nio.ByteOrder;

/**
 * ELF interface representing the header of an ELF file
 *
 */
public interface IElfHeader {
	/** Indices into e_ident. */
	int EI_CLASS = 4, EI_DATA = 5, EI_OSABI = 7, EI_ABIVERSION = 8;
	/** Values of e_ident[EI_CLASS] and e_ident[EI_DATA]. */
	int ELFCLASS32 = 1, ELFCLASS64 = 2, ELFDATA2LSB = 1, ELFDATA2MSB = 2;
	/** e_machine of Arm (AArch32). */
	int EM_ARM = 40;
	/** e_flags bit of an Arm image with BE-8 code. */
	int EF_ARM_BE8 = 0x00800000;
	/**
	 * The segment-header methods describe the ELF program header table. getByteOrder returns
	 * java.nio.ByteOrder.
	 */
	int getType();
	int getMachine();
	long getVersion();
	long getEntry();
	long getOffsetToSegmentHeaderTable();
	long getOffsetToSectionHeaderTable();
	long getFlags();
	int getEhsize();
	int getSegmentHeaderEntrySize();
	int getNumberOfSegmentHeaders();
	int getSectionHeaderEntrySize();
	int getNumberOfSectionHeaders();
	int getSectionStringTableIndex();
	byte getEIClass();
	byte getEIData();
	byte getEIOSAbi();
	byte getEIAbiVersion();
	ByteOrder getByteOrder();
}
