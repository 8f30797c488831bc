package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the minor opcodes of handler branches.
 */
public enum GenericHandlerBranchOperation {
  giop_hbl,
  giop_hblp;

  public static GenericHandlerBranchOperation swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
