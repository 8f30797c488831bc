package com.belbelio.debug.disasslib.swig;

/**
 * Stand-in for the native disassembler library's kinds of operand that it asks its callback
 * about: a branch target, and the address of a PC-relative load or store.
 */
public enum InstructionType {
  D_BORBL,
  D_LOADPCREL,
  D_STOREPCREL
}
