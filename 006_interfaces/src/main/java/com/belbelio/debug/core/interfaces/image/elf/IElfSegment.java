package com.belbelio.debug.core.interfaces.image.elf;

import java.io.IOException;

/**
 * Represents a segment of an ELF File.
 *
 */
public interface IElfSegment {
	/** Segment types. */
	int PT_LOAD = 1, PT_DYNAMIC = 2;
	/**
	 * Fields follow the ELF program header, where in-memory size may exceed in-file size.
	 */
	IELFBuffer contents() throws IOException;
	long getNumber();
	long getType();
	long getOffset();
	long getVirtualAddress();
	long getPhysicalAddress();
	long getSizeInFile();
	long getSizeInMemory();
	long getFlags();
	long getAlign();
}
