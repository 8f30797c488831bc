package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the minor opcodes of multiple register
 * loads and stores.
 */
public enum GenericLoadStoreMultipleOperation {
  giop_stm;

  public static GenericLoadStoreMultipleOperation swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
