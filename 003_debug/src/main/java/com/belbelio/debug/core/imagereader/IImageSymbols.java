package com.belbelio.debug.core.imagereader;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.ISymbolParser;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;

import java.io.IOException;

/**
 * 
 * Implementers of this interface provide access to image symbols
 *  
 */
public interface IImageSymbols
{

	/**
	 * @return an {@link ISymbolParser} instance to parse the loaded image
	 *         symbol info.
	 * @throws DebugException
	 *             when the symbols could not be loaded
	 * @throws ImageReaderException when the file does not contain symbols
	 *         or symbols are not available in the format understood by this implementation
	 * @throws IOException when symbols can't be loaded from a file    
	 */
	ISymbolParser getSymbolParser() throws IOException, ImageReaderException, DebugException;
		
}
