package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the effects of instructions on the
 * condition flags.
 */
public enum GenericCCEffect {
  gicc_keep
}
