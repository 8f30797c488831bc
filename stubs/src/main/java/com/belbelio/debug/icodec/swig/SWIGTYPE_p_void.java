package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's untyped pointer: here a reference to the value that it
 * points at.
 */
public class SWIGTYPE_p_void {
  final Object target;

  SWIGTYPE_p_void(Object target) {
    this.target = target;
  }
}
