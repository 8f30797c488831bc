/*
 * Applies relocation entries to a section's contents buffer for Oban ELF images. applyRelocation
 * moves the buffer to the relocation site and picks the case from the type bits of info. For types
 * 0x101 and 0x102 it adds the symbol value and addend to the value already stored there, then
 * writes back 64 or 32 bits. The symbol is read from the given symbol table through the owning
 * ELFFile's reader. Types 0 and 0x100 are no-ops, and any other type only produces a debug
 * message.
 */
package com.belbelio.debug.core.targetabstraction.oban.elf;

import com.belbelio.debug.core.imagereader.nelf.ELFFile;
import com.belbelio.debug.core.imagereader.nelf.ELFSection;
import com.belbelio.debug.core.imagereader.nelf.IElfRelocator;
import com.belbelio.debug.core.imagereader.nelf.InternalELFSymbol;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.debug.core.targetabstraction.arm.elf.ARMElfRelocator;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.imagereaders.elf.Elf_Sym;
import com.belbelio.util.HexNumberHelper;

import java.io.IOException;

public class ObanElfRelocator implements IElfRelocator
{
	/**
	 * Messages from this class appear under the ARMElfRelocator logger name.
	 */
	private static Log log = LogFactory.getLog(ARMElfRelocator.class);

	/** The current file */
	private final ELFFile elfFile;

	/**
	 * Create an ELF object relocator for a given file
	 *
	 * @param elfFile
	 */
	public ObanElfRelocator(ELFFile elfFile) {
		this.elfFile = elfFile;
	}

	@Override
	public void applyRelocation(IElfSection symbolTableSection, IELFBuffer contents, long instructionSectionOffset, long info, long addend)
			throws DebugException, IOException
	{
		// applyReloc reads the existing value from this position; the int cast limits offsets to
		// the int range.
		contents.position((int) instructionSectionOffset);

		switch ((int) getType(info)) {
			// Types 0 and 0x100 leave the contents untouched.
			case 0:
			case 0x100:
				break;
			case 0x101:
				// 0x101 relocates a 64-bit field, and 0x102 relocates a 32-bit one.
				applyReloc(symbolTableSection, contents, instructionSectionOffset, info, addend, true);
				break;
			case 0x102:
				applyReloc(symbolTableSection, contents, instructionSectionOffset, info, addend, false);
				break;

			default:
				if (log.isDebugEnabled()) {
					log.debug("Relocation " + HexNumberHelper.longToHexString(getType(info))
						+ " encountered and is currently not implemented");
				}
				break;
		}
	}
	/**
	 * Reloc (existing value + S + A)
	 *
	 * @param symbolTableSection
	 * @param contents
	 * @param instructionSectionOffset
	 * @param info
	 * @param addend
	 * @throws IOException
	 * @throws DebugException
	 */
	private void applyReloc(IElfSection symbolTableSection, IELFBuffer contents, long instructionSectionOffset, long info, long addend,
			boolean is64bit)
			throws IOException, DebugException
	{
		// Get the symbol being relocated against.
		long symbolIndex = getSymbolIndex(info);
		InternalELFSymbol symbol = getSymbol(symbolTableSection, symbolIndex);
		// For example, an existing 0x10 plus symbol value 0x1000 plus addend 4 gives 0x1014. A
		// 32-bit read is sign-extended into the long before the sum.
		long value = (is64bit ? contents.getLong() : contents.getInt()) + symbol.getValue() + addend;

		// The read above advanced the buffer, so it is moved back to the site before writing.
		contents.position((int) instructionSectionOffset);

		// A symbol with no relocated value poisons the site instead of receiving a computed value.
		if (symbol.isUnrelocated()) {
			contents.poison();
		}
		else {
			if (is64bit) {
				contents.putLong(value);
			}
			else {
				// Only the low 32 bits of the sum are stored for the 32-bit case.
				contents.putInt((int)value);
			}
		}
	}

	private InternalELFSymbol getSymbol(IElfSection symbolTableSection, long index) throws IOException, DebugException
	{
		IELFBuffer buffer = symbolTableSection.contents();
		// Moves the symbol table buffer to the entry's byte offset; for example, index 3 with
		// 24-byte entries gives 72.
		buffer.position((int) (index * symbolTableSection.getEntrySize()));
		Elf_Sym sym = elfFile.getReader().getSymbol(((ELFSection)symbolTableSection).getHeader(), index);
		return new InternalELFSymbol(elfFile.getSymbolRelocator(), sym, true);
	}

	private long getType(long info)
	{
		// Keeps the low bits of info as the relocation type; for info 0x0000000500000101 this
		// yields 0x101.
		return (info & 0xfffffffffL);
	}

	private long getSymbolIndex(long info)
	{
		// The symbol index is the upper half of info, so 0x0000000500000101 gives index 5.
		return (info >> 32);
	}
}
