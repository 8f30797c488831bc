package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.io.IOException;

/**
 * Used by IImageReader classes if they have symbols as well as reading data from
 * an image file.
 */
public interface IImageSymbols {
	/**
	 * The symbol parser for parsing symbols from images. Used by
	 * {@link IImageControl} methods.
	 * 
	 * @return The symbol parser.
	 * @throws IOException
	 *             If a problem occurred while creating the
	 *             parser.
	 * @throws ImageReaderException
	 *             Thrown if a problem occurred while looking
	 *             for symbols.
	 * @throws DebugException
	 */
	public ISymbolParser getSymbolParser() throws IOException, ImageReaderException, DebugException;
}
