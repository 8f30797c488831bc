package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the addressing modes of loads and stores.
 */
public enum GenericLoadStoreMode {
  gils_aoff
}
