package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the minor opcodes of data-processing
 * instructions with an immediate.
 */
public enum GenericDpImmOperation {
  giop_add_imm,
  giop_sub_imm;

  public static GenericDpImmOperation swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
