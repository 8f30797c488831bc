package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native assembler library's enumeration of the tokens of a source line.
 */
public enum AsmTokenType {
  at_unknown,
  at_eol,
  at_word,
  at_integer,
  at_plus,
  at_minus,
  at_align,
  at_shriek,
  at_hash,
  at_hat,
  at_squarebra,
  at_squareket,
  at_curlybra,
  at_curlyket,
  at_comma
}
