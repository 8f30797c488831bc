package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;

/**
 * An entry of an ELF symbol table, field for field. st_info and st_other hold the unsigned byte;
 * st_shndx holds the 16 bits as they are.
 */
public class Elf_Sym
{
    public long st_name;
    public long st_value;
    public long st_size;
    public short st_info;
    public short st_other;
    public short st_shndx;

    /**
     * Reads the entry at the buffer's position; a 64-bit entry puts value and size last.
     */
    Elf_Sym(IByteBuffer b, boolean elf64) throws IOException
    {
        st_name = b.read4bytesUnsigned();
        if (!elf64)
        {
            st_value = b.read4bytesUnsigned();
            st_size = b.read4bytesUnsigned();
        }
        st_info = b.read1byteUnsigned();
        st_other = b.read1byteUnsigned();
        st_shndx = b.read2bytes();
        if (elf64)
        {
            st_value = b.read8bytes();
            st_size = b.read8bytes();
        }
    }
}
