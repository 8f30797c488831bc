package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's pointer to an unsigned integer: here the integer itself.
 */
public class SWIGTYPE_p_unsigned_int {
  long value;
}
