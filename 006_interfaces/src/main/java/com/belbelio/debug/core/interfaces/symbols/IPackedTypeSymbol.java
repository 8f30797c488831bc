package com.belbelio.debug.core.interfaces.symbols;

/**
 * Packed type (PDT)
 *
 * PDT is used to represent a user-defined type that
 * in order to eliminate the unused padding might align
 * members at arbitrary byte or bit offsets.
 */
public interface IPackedTypeSymbol extends IQualifiedTypeSymbol 
{
}
