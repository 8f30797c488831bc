package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the addressing modes of multiple register
 * loads and stores.
 */
public enum GenericLoadStoreMultipleMode {
  gilsm_db_w
}
