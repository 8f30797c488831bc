package com.belbelio.debug.icodec.asm;

/**
 * Stand-in for the native assembler library's answers of its client to a request for an operand.
 */
public enum GetOperandStatus {
  agos_found,
  agos_notFound,
  agos_syntaxError
}
