/*
 * Reads 16-, 32- and 64-bit integers from an ELF buffer without masking, so negative values keep
 * their sign, unlike Unsigned.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;

import java.io.IOException;

/**
 * Read signed values from a buffer.
 */
public class Signed
{
    public static long get64(IELFBuffer buffer) throws IOException, ImageReaderException
    {
        return buffer.getLong();
    }

    /**
     * The int is widened to long, so a stored -1 stays -1 rather than 4294967295.
     */
    public static long get32(IELFBuffer buffer) throws IOException, ImageReaderException
    {
        return buffer.getInt();
    }

    public static int get16(IELFBuffer buffer) throws IOException, ImageReaderException
    {
        return buffer.getShort();
    }
}
