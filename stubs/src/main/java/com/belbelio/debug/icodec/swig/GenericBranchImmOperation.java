package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the minor opcodes of branches to an
 * immediate.
 */
public enum GenericBranchImmOperation {
  giop_b,
  giop_blx_imm,
  giop_blx_imm_h2,
  giop_bl;

  public static GenericBranchImmOperation swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
