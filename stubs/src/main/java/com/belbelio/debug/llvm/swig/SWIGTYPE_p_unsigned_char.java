package com.belbelio.debug.llvm.swig;

/**
 * Stand-in for the SWIG pointer type of the native LLVM disassembler library: the address of an
 * unsigned char buffer, which it never owns or frees; a null wrapper maps to 0.
 */
public class SWIGTYPE_p_unsigned_char {
  private long swigCPtr;

  protected SWIGTYPE_p_unsigned_char(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_unsigned_char obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
