package com.belbelio.debug.core.interfaces.image.elf;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * Represents a symbol within a symbol table of an ELF file.
 *
 */
public interface IElfSymbol {
	
	/**
	 * Get the index of the symbol within the symbol table.
	 * @return symbol number
	 */
	int getSymbolNumber();
	
	/**
	 * Get the name of the symbol.
	 * @return name of symbol
	 */
	String getSymbolName();
	
	boolean isThumb();

	/**
	 * Get the value of the symbol, e.g. address.
	 * @return symbol value
	 */
	IAddress getValueAsAddress() throws AddressFormatException;
	
	/**
	 * The raw number with no address conversion, so it cannot fail the way getValueAsAddress can.
	 */
	long getValue();
	
	/**
	 * @return symbol binding: LOCAL, GLOBAL, WEAK
	 */
	String getBind();
	
	/**
	 * @return index of section containing symbol in file
	 */
	String getSec();
	
	/**
	 * Get the type of the symbol, e.g. function, object, etc.
	 * @return symbol type
	 */
	String getType();
	
	/**
	 * Visibility as text, in the same form as getBind and getType.
	 */
	String getVis();
	
	/**
	 * Size in bytes from the symbol table. ELF uses zero for an unknown or absent size.
	 */
	long getSize();
}
