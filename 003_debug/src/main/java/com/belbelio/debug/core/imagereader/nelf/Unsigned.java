/*
 * Static helpers that read a field from an IELFBuffer and widen it so that the 16- and 32-bit
 * results are never negative.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;

import java.io.IOException;

/**
 * Helper class for reading unsigned numbers from ELF files.
 *
 */
public class Unsigned {

	public static long get64(IELFBuffer data) throws IOException, ImageReaderException {
		return data.getLong();
	}



	public static long get32(IELFBuffer data)  throws IOException, ImageReaderException  {
		long i = data.getInt();
		// Masking removes sign extension, so an int of -1 becomes 4294967295.
		i &= 0XFFFFFFFFL;
		return i;
	}



	public static int get16(IELFBuffer data) throws IOException, ImageReaderException {
		int i = data.getShort();
		// Likewise a short of -1 becomes 65535.
		i &= 0XFFFF;
		return i;
	}

}
