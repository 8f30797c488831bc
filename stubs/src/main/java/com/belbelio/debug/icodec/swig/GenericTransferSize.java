package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the transfer sizes of instructions.
 */
public enum GenericTransferSize {
  gits_X
}
