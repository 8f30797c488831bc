package com.belbelio.debug.core.interfaces.image.elf;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageSection;

import java.io.IOException;

/**
 * Represents a section header of an ELF File
 *
 */
public interface IElfSection extends IImageSection {
	/** Section types and flags. */
	int SHT_PROGBITS = 1, SHT_SYMTAB = 2, SHT_DYNSYM = 11;
	int SHF_ALLOC = 2;

	/**
	 * Unlike IElfSegment.contents(), this can throw DebugException. relocateSection applies
	 * relocations to such a buffer and returns that same buffer.
	 */
	IELFBuffer contents() throws IOException, DebugException;
	long getNumber();
	/**
	 * An offset into the section-name string table, as sh_name is in ELF, not the name itself.
	 */
	long getName();
	long getType();
	long getFlags();
	long getOffset();
	long getLink();
	long getInfo();
	long getAddressAlignment();
	long getEntrySize();

	/**
	 * Applies the relocations for an ELF section file, as if the
	 * section file is being relocated as an object file e .g (.o).
	 *
	 * @param buffer the ELF buffer that is to be relocated
	 * @return the same ELF buffer as argument
	 * @throws IOException if an error occurs
	 * @throws DebugException if an error occurs
	 */
	IELFBuffer relocateSection(IELFBuffer buffer) throws IOException, DebugException;

	/**
	 * Mutator method to set the address of the section.
	 *
	 * @param address the address to set
	 */
	void setAddress(long address);
}
