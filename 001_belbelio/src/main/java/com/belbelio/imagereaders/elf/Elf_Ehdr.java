package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;

/**
 * The ELF file header, field for field. The counts of sections and segments and the index of the
 * section name table may not fit their fields; the get methods give the real values, which a large
 * file keeps in section header 0.
 */
public class Elf_Ehdr
{
    /** e_type of a relocatable file. */
    public static final int ET_REL = 1;

    /** e_shstrndx where the index is in section header 0's sh_link. */
    static final int SHN_XINDEX = 0xFFFF;

    /** e_phnum where the count is in section header 0's sh_info. */
    static final int PN_XNUM = 0xFFFF;

    public byte[] e_ident;
    public int e_type;
    public int e_machine;
    public long e_version;
    public long e_entry;
    public long e_phoff;
    public long e_shoff;
    public long e_flags;
    public int e_ehsize;
    public int e_phentsize;
    public int e_phnum;
    public int e_shentsize;
    public int e_shnum;
    public int e_shstrndx;

    long numberOfSegmentHeaders;
    long numberOfSectionHeaders;
    long indexOfSectionNameTable;

    /**
     * Reads the header at the buffer's position; the identification bytes have been read into
     * e_ident already and the buffer has the file's byte order.
     */
    Elf_Ehdr(byte[] ident, IByteBuffer b, boolean elf64) throws IOException
    {
        e_ident = ident;
        e_type = b.read2bytesUnsigned();
        e_machine = b.read2bytesUnsigned();
        e_version = b.read4bytesUnsigned();
        e_entry = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        e_phoff = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        e_shoff = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        e_flags = b.read4bytesUnsigned();
        e_ehsize = b.read2bytesUnsigned();
        e_phentsize = b.read2bytesUnsigned();
        e_phnum = b.read2bytesUnsigned();
        e_shentsize = b.read2bytesUnsigned();
        e_shnum = b.read2bytesUnsigned();
        e_shstrndx = b.read2bytesUnsigned();
        numberOfSegmentHeaders = e_phnum;
        numberOfSectionHeaders = e_shnum;
        indexOfSectionNameTable = e_shstrndx;
    }

    public long getNumberOfSegmentHeaders()
    {
        return numberOfSegmentHeaders;
    }

    public long getNumberOfSectionHeaders()
    {
        return numberOfSectionHeaders;
    }

    public long getIndexOfSectionNameTable()
    {
        return indexOfSectionNameTable;
    }
}
