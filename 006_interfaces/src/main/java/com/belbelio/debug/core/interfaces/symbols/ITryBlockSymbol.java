package com.belbelio.debug.core.interfaces.symbols;

/**
 * Try-block DWARF entry symbol. Phantom symbol to represent try blocks.
 * 
 * Representation of DW_TAG_try_block
 */
public interface ITryBlockSymbol extends ILexicalBlockSymbol {

	// No additional methods needed.
	
}
