/*
 * Marks an image-symbols event as an unload notification. All data comes from ImageSymbolsEvent,
 * and this type only adds the ISymbolsUnloadedEvent interface.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.osext.IAddress;
import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.ISymbolsUnloadedEvent;

import java.io.File;

class SymbolsUnloadedEvent extends ImageSymbolsEvent implements ISymbolsUnloadedEvent
{
	SymbolsUnloadedEvent(IDebugSession session, File imageFile, IAddress offset)
	{
		super(session, imageFile, offset);
	}
}
