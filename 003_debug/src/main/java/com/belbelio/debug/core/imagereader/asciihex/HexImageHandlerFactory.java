package com.belbelio.debug.core.imagereader.asciihex;

import com.belbelio.debug.core.imagereader.AbstractHexParser;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageHandlerFactory;

/**
 * Image handler factory that can also create a hex parser for a file loaded at a given base
 * address.
 */
public interface HexImageHandlerFactory extends IImageHandlerFactory
{
    /**
     * Creates a new parser handle for a file at the given base address
     * @throws DebugException 
     */
	public AbstractHexParser getParser(IAddress baseAddress) throws DebugException;
}
