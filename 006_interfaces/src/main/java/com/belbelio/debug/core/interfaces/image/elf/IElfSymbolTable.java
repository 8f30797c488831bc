/*
 * View of an ELF symbol table that gives symbol names and uses a string table passed in through
 * setStringTable.
 */
package com.belbelio.debug.core.interfaces.image.elf;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;

/**
 * Represents an ELF Symbol Table
 *
 */
public interface IElfSymbolTable {
	void setStringTable(IELFBuffer stringTableBuffer);
	String getSymbolName(IInternalElfSymbol sym) throws ImageReaderException;
	boolean isEmpty();
}
