package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the minor opcodes of hint instructions.
 */
public enum GenericHintOperation {
  giop_wfe,
  giop_wfi;

  public static GenericHintOperation swigToEnum(int swigValue) {
    return values()[swigValue];
  }
}
