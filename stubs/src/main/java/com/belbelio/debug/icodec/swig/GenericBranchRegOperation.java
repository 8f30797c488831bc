package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the minor opcodes of branches to a
 * register.
 */
public enum GenericBranchRegOperation {
  giop_bx,
  giop_blx_reg,
  giop_bxj,
  giop_br,
  giop_blr,
  giop_ret;

  public static GenericBranchRegOperation swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
