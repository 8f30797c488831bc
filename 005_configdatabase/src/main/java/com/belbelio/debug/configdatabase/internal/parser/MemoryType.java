/*
 * Kinds of memory. lookup maps the spellings Flash and Auto and passes any other name to valueOf,
 * which throws unless the name matches a constant exactly.
 */
package com.belbelio.debug.configdatabase.internal.parser;

public enum MemoryType
{
    RAM, FLASH, ROM, NOMEM, WOM, AUTO;

    /**
     * Convert String to MemoryType
     */
    public static MemoryType lookup(String name) {
    	if( name.equals("Flash")) {  //$NON-NLS-1$
    		return FLASH;
    	} else if( name.equals("Auto") ) { //$NON-NLS-1$
    		return AUTO;
    	} else {
    		return MemoryType.valueOf(name);
    	}
    }
}
