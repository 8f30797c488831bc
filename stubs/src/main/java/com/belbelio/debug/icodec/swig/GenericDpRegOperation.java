package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the minor opcodes of data-processing
 * instructions with registers.
 */
public enum GenericDpRegOperation {
  giop_add_reg;

  public static GenericDpRegOperation swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
