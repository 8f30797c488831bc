package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;

import java.io.IOException;

/**
 * Relocation interface for platform specific implementations of relocation types
 */
public interface IElfRelocator
{
	/**
	 * Apply the specified relocation
	 *
	 * @param atSection the relocating elf section
	 * @param sectionBuffer the buffer representing the section
	 * @param offset the offset in the buffer to place the relocation
	 * @param symbolValue the symbol to resolve the relocation
	 * @param addend the addend
	 * @throws DebugException
	 * @throws IOException
	 */
	public void applyRelocation(IElfSection atSection, IELFBuffer sectionBuffer, long offset, long symbolValue, long addend) throws DebugException, IOException;
}
