package com.belbelio.debug.core.interfaces.image.elf;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Subscriber interface which receives ELF symbols parsed from a valid
 * ELF file 
 *
 */
public interface IElfSymbolProcessor {
	/**
	 * Called for each symbol in a processed symbol table.
	 * @param elfSymbol
	 * @param elfSymbolTable
	 */
	void processElfSymbol(IInternalElfSymbol elfSymbol, IElfSymbolTable elfSymbolTable) throws DebugException;
	
	/**
	 * Processing of tables completed.
	 */
	void completedSymbols(IConnection conn) throws DebugException;

}
