package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the register models: AArch32 and AArch64.
 */
public enum GenericRegisterModel {
  grm_aarch32,
  grm_aarch64
}
