package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;

/**
 * An ELF section header, field for field.
 */
public class Elf_Shdr
{
    public long sh_name;
    public long sh_type;
    public long sh_flags;
    public long sh_addr;
    public long sh_offset;
    public long sh_size;
    public long sh_link;
    public long sh_info;
    public long sh_addralign;
    public long sh_entsize;

    /**
     * Reads the header at the buffer's position.
     */
    Elf_Shdr(IByteBuffer b, boolean elf64) throws IOException
    {
        sh_name = b.read4bytesUnsigned();
        sh_type = b.read4bytesUnsigned();
        sh_flags = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        sh_addr = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        sh_offset = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        sh_size = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        sh_link = b.read4bytesUnsigned();
        sh_info = b.read4bytesUnsigned();
        sh_addralign = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
        sh_entsize = elf64 ? b.read8bytes() : b.read4bytesUnsigned();
    }

    /**
     * @param stringTable the contents of the section name table
     * @return this section's name
     */
    public String getName(IByteBuffer stringTable) throws IOException
    {
        stringTable.seek(sh_name);
        return stringTable.readZeroTerminatedString();
    }
}
