/*
 * Marks an image-symbols event as a load notification. All data comes from ImageSymbolsEvent, and
 * this type only adds the ISymbolsLoadedEvent interface.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.osext.IAddress;
import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.ISymbolsLoadedEvent;

import java.io.File;

class SymbolsLoadedEvent extends ImageSymbolsEvent implements ISymbolsLoadedEvent
{
	SymbolsLoadedEvent(IDebugSession session, File imageFile, IAddress offset)
	{
		super(session, imageFile, offset);
	}
}
