package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the conditions of instructions, in the
 * order of their encodings; gice_al is always.
 */
public enum GenericConditionalExecution {
  gice_eq,
  gice_ne,
  gice_cs,
  gice_cc,
  gice_mi,
  gice_pl,
  gice_vs,
  gice_vc,
  gice_hi,
  gice_ls,
  gice_ge,
  gice_lt,
  gice_gt,
  gice_le,
  gice_al
}
