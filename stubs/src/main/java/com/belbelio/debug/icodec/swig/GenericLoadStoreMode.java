package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the addressing modes of loads and stores:
 * an offset from the base register, and pre- and post-indexed with writeback.
 */
public enum GenericLoadStoreMode {
  gils_aoff,
  gils_pre_w,
  gils_post_w
}
