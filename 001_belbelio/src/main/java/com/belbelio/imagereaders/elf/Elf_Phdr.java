package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;

/**
 * An ELF program (segment) header, field for field.
 */
public class Elf_Phdr
{
    public long p_type;
    public long p_offset;
    public long p_vaddr;
    public long p_paddr;
    public long p_filesz;
    public long p_memsz;
    public long p_flags;
    public long p_align;

    /**
     * Reads the header at the buffer's position; p_flags stands second in a 64-bit file.
     */
    Elf_Phdr(IByteBuffer b, boolean elf64) throws IOException
    {
        p_type = b.read4bytesUnsigned();
        if (elf64)
        {
            p_flags = b.read4bytesUnsigned();
        }
        p_offset = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        p_vaddr = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        p_paddr = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        p_filesz = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        p_memsz = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        if (!elf64)
        {
            p_flags = b.read4bytesUnsigned();
        }
        p_align = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
    }
}
