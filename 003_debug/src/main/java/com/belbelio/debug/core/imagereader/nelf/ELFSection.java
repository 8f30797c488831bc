/*
 * Wraps one ELF section header and reads the section's bytes through the shared ElfFileReader. For
 * relocatable files (header type 1), contents applies every REL and RELA section whose info field
 * names this section before it returns the buffer. Each such section uses the symbol table given
 * by its link field and the ELFFile's relocator. name resolves the sh_name offset in a string
 * table, which must be set with setStringTable first.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.imagereaders.elf.ElfFileReader;
import com.belbelio.imagereaders.elf.Elf_Shdr;

import java.io.IOException;

public class ELFSection implements IElfSection
{
    private final Elf_Shdr       header;
    /**
     * Index of this section in the file's section table; relocation sections refer back to it
     * through their info field.
     */
    private final long           number;
    private final boolean        elf64;
	private final ElfFileReader	 reader;
	private final ELFFile		 elfFile;
	
    /**
     * Null until setStringTable is called, and name dereferences it.
     */
    private IELFBuffer stringTable;

    public ELFSection(final ELFFile file, final Elf_Shdr hdr, final int number, boolean elf64, final ElfFileReader reader)
    {
    	this.elfFile = file;
        this.header = hdr;
        this.number = number;
        this.elf64 = elf64;
        this.reader = reader;
    }

    @Override
    public String toString()
    {
        return header.toString();
    }
    
    public IELFBuffer contents() throws IOException, DebugException
    {
    	// Each call builds a new buffer over the section's bytes, and for relocatable files the
    	// relocations are applied again on every call.
    	IELFBuffer buffer = new ELFBuffer(reader.getSection(number));
    	switch (elfFile.getELFHeader().getType()) {
		case 1: return this.relocateSection(buffer); // ET_REL
		}
    	return buffer;
    }

    public String name() throws ImageReaderException
    {
	    try
		{
			// sh_name is an offset into the string table, narrowed to int; read errors become
			// ImageReaderException.
			return stringTable.getZeroTerminatedString((int) header.sh_name);
		}
		catch (IOException e)
		{
			throw new ImageReaderException(Messages.FAILED_READING_FROM_FILE, e);
		}
    }

    public long getNumber()
    {
        return number;
    }

	public long getName() {

		return header.sh_name;
	}

	public long getType() {

		return header.sh_type;
	}

	public long getFlags() {

		return header.sh_flags;
	}

	public long getAddress() {

		return header.sh_addr;
	}

	/**
	 * Writes straight into the header object, so later getAddress calls and any holder of
	 * getHeader see the new value.
	 */
	public void setAddress(long addr) {
		header.sh_addr = addr;
	}

	public long getOffset() {

		return header.sh_offset;
	}

	public long getSize() {

		return header.sh_size;
	}

	public long getLink() {

		return header.sh_link;
	}

	public long getInfo() {

		return header.sh_info;
	}

	public long getAddressAlignment() {

		return header.sh_addralign;
	}

	public long getEntrySize() {

		return header.sh_entsize;
	}
	
	public void setStringTable(IELFBuffer stringTable)
	{
	    this.stringTable = stringTable;
	}
	
	public IELFBuffer relocateSection(IELFBuffer buffer) throws IOException, DebugException
	{
		// Every section is scanned, and each relocation section that targets this one is applied
		// to the same buffer in table order.
		IElfSection[] sections = elfFile.getSections();
		for (IElfSection section : sections) {
			switch ((int)section.getType()) {
			case 4: { // SHT_RELA
				if (section.getInfo() == this.number) {
					// The link field of a relocation section is the index of its symbol table,
					// used here directly as an array index.
					int symbolTableNumber = (int) section.getLink();
					IElfSection symbolTable = sections[symbolTableNumber];
					this.relocateSectionRela(buffer, section, symbolTable);
				}
				break;
			}
			case 9: { // SHT_REL
				if (section.getInfo() == this.number) {
					int symbolTableNumber = (int) section.getLink();
					IElfSection symbolTable = sections[symbolTableNumber];
					this.relocateSectionRel(buffer, section, symbolTable);
				}
				break;
			}
			}
		}
		
		return buffer;
	}

	private void relocateSectionRela(IELFBuffer buffer,	IElfSection relocationSection, IElfSection symbolTable) throws IOException, DebugException
	{
		// Goes through contents as well, so in a relocatable file the relocation section is itself
		// passed through relocateSection before its entries are read.
		IELFBuffer relocations = relocationSection.contents();
		IElfRelocator relocator = elfFile.getRelocator();
		while (relocations.hasRemaining()) {
			long relocOffset;
			long relocInfo;
			long relocAddend;
			// Each RELA entry holds offset, info and addend: three 4-byte ints in 32-bit files (12
			// bytes per entry) or three 8-byte longs in 64-bit ones (24 bytes). The loop ends when
			// the buffer has no bytes left.
			if (!this.elf64) {
				relocOffset = relocations.getInt();
				relocInfo = relocations.getInt();
				relocAddend = relocations.getInt();
			} else {
				relocOffset = relocations.getLong();
				relocInfo = relocations.getLong();
				relocAddend = relocations.getLong();
			}
			relocator.applyRelocation(symbolTable, buffer, relocOffset, relocInfo, relocAddend);
		}
	}
	
	private void relocateSectionRel(IELFBuffer buffer,	IElfSection relocationSection, IElfSection symbolTable) throws IOException, DebugException
	{
		IELFBuffer relocations = relocationSection.contents();
		IElfRelocator relocator = elfFile.getRelocator();
		// REL entries are applied only in relocatable files; for any other file type this method
		// returns without reading them.
		switch (elfFile.getELFHeader().getType()) {
		case 1: // ET_REL
			while (relocations.hasRemaining()) {
				long relocOffset;
				long relocInfo;
				if (!this.elf64) {
					relocOffset = relocations.getInt();
					relocInfo = relocations.getInt();
				} else {
					relocOffset = relocations.getLong();
					relocInfo = relocations.getLong();
				}
				// REL entries carry no addend field, so 0 is passed.
				relocator.applyRelocation(symbolTable, buffer, relocOffset, relocInfo, 0L);
			}
			break;
		}
	}

	public Elf_Shdr getHeader() {
		return header;
	}

	public boolean is64Bit() {
		return elf64;
	}
}
