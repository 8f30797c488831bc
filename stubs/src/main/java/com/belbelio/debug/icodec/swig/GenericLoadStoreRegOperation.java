package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the minor opcodes of single register
 * loads and stores.
 */
public enum GenericLoadStoreRegOperation {
  giop_ldr_reg,
  giop_str_reg;

  public static GenericLoadStoreRegOperation swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
