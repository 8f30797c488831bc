package com.belbelio.debug.service.symbols.types;

import com.belbelio.debug.core.interfaces.symbols.Encoding;

/**
 * Provides type information for base type symbols.
 */
public interface IBaseTypeSymbol extends ITypeSymbol {
    /**
     * Describes how to interpret the bits that describe a value of this type.
     * 
     * @return How to interpret this type
     */
    public Encoding getEncoding();
}
