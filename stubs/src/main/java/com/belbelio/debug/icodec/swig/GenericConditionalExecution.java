package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the conditions of instructions; gice_al
 * is always.
 */
public enum GenericConditionalExecution {
  gice_al
}
