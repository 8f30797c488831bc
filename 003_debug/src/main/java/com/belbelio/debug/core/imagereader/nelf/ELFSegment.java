/*
 * Describes one ELF program header. A fixed load offset is added to its virtual and physical
 * addresses, while the file offset, sizes, flags and alignment are returned as stored. contents
 * reads the segment's bytes through the shared ElfFileReader.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfSegment;
import com.belbelio.imagereaders.elf.ElfFileReader;
import com.belbelio.imagereaders.elf.Elf_Phdr;

import java.io.IOException;

public class ELFSegment implements IElfSegment
{
    private final Elf_Phdr header;
    private final long number;
    /**
     * Added to both addresses; for example, p_vaddr 0x8000 with an offset of 0x1000 gives 0x9000.
     */
    private final long loadOffset;
    private final boolean elf64;
	private final ElfFileReader	reader;

    public ELFSegment(final Elf_Phdr header, final long number, final long loadOffset, boolean elf64, final ElfFileReader reader)
    {
        this.header = header;
        this.number = number;
        this.loadOffset = loadOffset;
        this.elf64 = elf64;
        this.reader = reader;
    }
    
    public IELFBuffer contents() throws IOException
    {
        // A new buffer is built from the header on each call.
        return new ELFBuffer(reader.getSegment(header));
    }

    public long getNumber()
    {
        return number;
    }
    
    public long getType()
    {
        return header.p_type;
    }

    /**
     * @return the offset
     */
    public long getOffset()
    {
        // Position in the file, which the load offset does not shift.
        return header.p_offset;
    }

    /**
     * @return the virtualAddress
     */
    public long getVirtualAddress()
    {
        return header.p_vaddr + this.loadOffset;
    }

    /**
     * @return the physicalAddress
     */
    public long getPhysicalAddress()
    {
        return header.p_paddr + this.loadOffset;
    }

    public long getSizeInFile()
    {
        // Can be smaller than the memory size when the segment ends in zero-filled space.
        return header.p_filesz;
    }

    public long getSizeInMemory()
    {
        return header.p_memsz;
    }
    
    public long getFlags()
    {
        return header.p_flags;
    }

    public long getAlign()
    {
        return header.p_align;
    }

    @Override
    public String toString()
    {
        return header.toString();
    }

	public Elf_Phdr getHeader() {
		return header;
	}

	public boolean is64Bit() {
		return elf64;
	}

}
