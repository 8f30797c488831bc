package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;

import java.io.IOException;

/**
 * Read unsigned values from a buffer.
 */
public class Unsigned
{

    // Java has no unsigned 64 bit type, so the raw value is returned as a long whose top bit
    // is the msb.
    public static long get64(IELFBuffer buffer) throws IOException, ImageReaderException
    {
        return buffer.getLong();
    }

    public static long get32(IELFBuffer buffer) throws IOException, ImageReaderException
    {
        long value = buffer.getInt();
        // The mask undoes sign extension from widening, so a raw 0xFFFFFFFF reads as 4294967295
        // rather than -1.
        return value & 0xFFFFFFFFL;
    }

    public static int get16(IELFBuffer buffer) throws IOException, ImageReaderException
    {
        int value = buffer.getShort();
        // Masking keeps only 16 bits, so a raw 0xFFFF reads as 65535 instead of -1.
        return value & 0xFFFF;
    }
}
