/*
 * Holds the pair of image file and load offset. It can be built directly from those values, or
 * from core image information whose path and offset are converted into a File and a public
 * Address.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.osext.IAddress;
import com.belbelio.debug.osext.ISymbolsImage;

import java.io.File;

class SymbolsImage implements ISymbolsImage
{
	private final File file;
	private final IAddress offset;

	SymbolsImage(File file, IAddress offset)
	{
		this.file = file;
		this.offset = offset;
	}

	SymbolsImage(IImageInformation info)
	{
		this.file = new File(info.getFilePath());
		this.offset = new Address(info.getLoadOffset());
	}

	@Override
	public File getFile()
	{
		return file;
	}

	@Override
	public IAddress getOffset()
	{
		return offset;
	}

}
