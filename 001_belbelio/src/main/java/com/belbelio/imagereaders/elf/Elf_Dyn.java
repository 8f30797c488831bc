package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;

/**
 * An entry of an ELF dynamic section: a signed tag and its value or address.
 */
public class Elf_Dyn
{
    public long d_tag;
    public long d_value;

    /**
     * Reads the entry at the buffer's position.
     */
    Elf_Dyn(IByteBuffer b, boolean elf64) throws IOException
    {
        d_tag = elf64 ? b.read8bytes() : b.read4bytes();
        d_value = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
    }
}
