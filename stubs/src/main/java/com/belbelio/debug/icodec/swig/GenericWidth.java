package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the widths of instructions: narrow
 * (16-bit) and wide (32-bit).
 */
public enum GenericWidth {
  giw_N,
  giw_W
}
