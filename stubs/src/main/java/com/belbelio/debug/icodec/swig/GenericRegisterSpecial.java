package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the special registers of the register
 * models.
 */
public enum GenericRegisterSpecial {
  grs_LR,
  grs_SP,
  grs_PC,
  grs_ZERO
}
