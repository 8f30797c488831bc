package com.belbelio.debug.service.types;

import com.belbelio.debug.service.symbols.types.ITypeSymbol;

/**
 * Represents a debug type.
 */
public interface IType extends ITypeSymbol {
}
