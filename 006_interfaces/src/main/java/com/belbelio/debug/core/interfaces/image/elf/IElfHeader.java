package com.belbelio.debug.core.interfaces.image.elf;

import java.nio.ByteOrder;

/**
 * ELF interface representing the header of an ELF file
 *
 */
public interface IElfHeader {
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
