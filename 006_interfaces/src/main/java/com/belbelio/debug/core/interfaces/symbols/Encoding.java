package com.belbelio.debug.core.interfaces.symbols;

/**
 * Encoding of the underlying data object
 * representation.
 */
public enum Encoding 
{
	ADDRESS,
    BOOLEAN,
    SIGNED,
    UNSIGNED,
    SIGNED_CHAR,
    UNSIGNED_CHAR,
    FLOAT,
    COMPLEX_FLOAT;
    
    /**
     * FLOAT counts as signed, while COMPLEX_FLOAT, ADDRESS and BOOLEAN do not.
     */
    public boolean isSigned()
    {
        return (this == SIGNED || this == SIGNED_CHAR || this == FLOAT);
    }
}
