package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the transfer sizes of instructions: 64-bit
 * (X) and 32-bit (W).
 */
public enum GenericTransferSize {
  gits_X,
  gits_W
}
