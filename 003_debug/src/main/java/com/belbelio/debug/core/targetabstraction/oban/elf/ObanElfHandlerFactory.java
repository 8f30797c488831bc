/*
 * Supplies the Oban-specific objects to the inherited ARM ELF handler factory. These are a reader,
 * ObanElfFile objects for both parsed and opened images, a symbol parser and a writer. The reader
 * and the symbol parser are given this factory, so they can call back into it for these same
 * objects.
 */
package com.belbelio.debug.core.targetabstraction.oban.elf;

import com.belbelio.debug.core.engine.image.imagewriter.ELFImageWriter;
import com.belbelio.debug.core.imagereader.nelf.ELFFile;
import com.belbelio.debug.core.imagereader.nelf.ELFImageReader;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.IImageWriter;
import com.belbelio.debug.core.interfaces.image.ISymbolParser;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.image.ImageReaderIOException;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.targetabstraction.arm.elf.ARMELFHandlerFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
* ObanElfHandlerFactory extends ARMELFHandlerFactory.
* It provides a set of classes that process
* an ELF file for a Oban-A64 target.
*/
public class ObanElfHandlerFactory extends ARMELFHandlerFactory
{
	@Override
	public IImageReader getImageReader(File file, ImageProperties props) throws PropertyException, DebugException
	{
		// strictElfLoadSetting is inherited and may be null, in which case strict loading is off.
		return new ELFImageReader(file, this, props,
				strictElfLoadSetting != null ? strictElfLoadSetting.getValue() : false);
	}

	@Override
	public ELFFile getElfFile(
		File file, IAddress baseAddress, List<IImageSectionRelocInformation> sectionInformation, boolean checkSegmentHeaders)
		throws DebugException
	{
		try {
			// Unlike openElfFile, this path passes checkSegmentHeaders through to the file.
			return new ObanElfFile(file, baseAddress, sectionInformation, checkSegmentHeaders);
		}
		catch (IOException ex) {
			// The constructor's IOException is wrapped, since this method declares only
			// DebugException.
			throw new ImageReaderIOException(ex);
		}
	}

	@Override
	public ISymbolParser getSymbolParser() throws IOException, DebugException
	{
		return new ObanElfSymbolParser(this);
	}
	
	@Override
	public IImageWriter getImageWriter()
	{
		return new ELFImageWriter(true, 183);
	}
	
	@Override
	public IElfFile openElfFile(File file, IAddress baseAddress, List<IImageSectionRelocInformation> images)
			throws DebugException, IOException
	{
		// This overload takes no segment-header flag and lets IOException escape unwrapped.
		return new ObanElfFile(file, baseAddress, images);
	}
}
