/*
 * Common base for the symbols-loaded and symbols-unloaded events. It keeps the session through
 * SessionEvent and builds its SymbolsImage once at construction. getImage then returns that same
 * instance on every call.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.osext.IAddress;
import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.ISymbolsImage;
import com.belbelio.debug.osext.ISymbolsImageEvent;

import java.io.File;

class ImageSymbolsEvent extends SessionEvent implements ISymbolsImageEvent
{
	private final ISymbolsImage symbolsImage;

	ImageSymbolsEvent(IDebugSession session, File imageFile, IAddress offset)
	{
		super(session);
		
		this.symbolsImage = new SymbolsImage(imageFile, offset);
	}

	@Override
	public ISymbolsImage getImage()
	{
		return symbolsImage;
	}
}
