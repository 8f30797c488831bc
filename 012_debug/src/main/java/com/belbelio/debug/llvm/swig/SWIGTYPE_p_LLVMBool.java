/*
 * Opaque handle for a native LLVMBool pointer address; it owns nothing, and getCPtr maps null to
 * 0.
 */
package com.belbelio.debug.llvm.swig;

public class SWIGTYPE_p_LLVMBool {
  private long swigCPtr;

  protected SWIGTYPE_p_LLVMBool(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_LLVMBool() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_LLVMBool obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
