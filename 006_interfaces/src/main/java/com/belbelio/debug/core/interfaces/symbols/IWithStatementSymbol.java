package com.belbelio.debug.core.interfaces.symbols;

/**
 * A {@code with statement} scope - occurs in languages like Pascal.
 */
public interface IWithStatementSymbol extends ILexicalBlockSymbol {
}
