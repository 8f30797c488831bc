package com.belbelio.debug.core.interfaces.symbols;

/**
 * Catch Block symbol properties as defined in ILexicalBlock.
 */
public interface ICatchBlockSymbol extends ILexicalBlockSymbol 
{
}
