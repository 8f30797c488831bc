package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the minor opcodes of barriers.
 */
public enum GenericBarrierOperation {
  giop_isb,
  giop_dmb,
  giop_dsb;

  public static GenericBarrierOperation swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
