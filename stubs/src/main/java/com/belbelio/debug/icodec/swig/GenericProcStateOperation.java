package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the minor opcodes of processor state
 * changes.
 */
public enum GenericProcStateOperation {
  giop_enterx,
  giop_leavex;

  public static GenericProcStateOperation swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
