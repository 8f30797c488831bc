/*
 * Java peer of the native operand-info record, which pairs an add symbol, a subtract symbol, a
 * value and a variant kind. Each accessor forwards the stored address and this to LLVMJNI; passing
 * this keeps the wrapper reachable for the native call.
 */
package com.belbelio.debug.llvm.swig;

public class LLVMOpInfo1 {
  private long swigCPtr;
  /**
   * True only when this peer allocated the record, and only then does delete free it.
   */
  protected boolean swigCMemOwn;

  protected LLVMOpInfo1(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LLVMOpInfo1 obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Repeated calls do nothing because the address is zeroed after the first one, so accessors must
   * not be used afterwards.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        LLVMJNI.delete_LLVMOpInfo1(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setAddSymbol(LLVMOpInfoSymbol1 value) {
    LLVMJNI.LLVMOpInfo1_AddSymbol_set(swigCPtr, this, LLVMOpInfoSymbol1.getCPtr(value), value);
  }

  public LLVMOpInfoSymbol1 getAddSymbol() {
    long cPtr = LLVMJNI.LLVMOpInfo1_AddSymbol_get(swigCPtr, this);
    // Returns a non-owning view of the embedded symbol record, or null for address 0; deleting
    // that view never frees memory.
    return (cPtr == 0) ? null : new LLVMOpInfoSymbol1(cPtr, false);
  }

  public void setSubtractSymbol(LLVMOpInfoSymbol1 value) {
    LLVMJNI.LLVMOpInfo1_SubtractSymbol_set(swigCPtr, this, LLVMOpInfoSymbol1.getCPtr(value), value);
  }

  public LLVMOpInfoSymbol1 getSubtractSymbol() {
    long cPtr = LLVMJNI.LLVMOpInfo1_SubtractSymbol_get(swigCPtr, this);
    return (cPtr == 0) ? null : new LLVMOpInfoSymbol1(cPtr, false);
  }

  public void setValue(long value) {
    LLVMJNI.LLVMOpInfo1_Value_set(swigCPtr, this, value);
  }

  public long getValue() {
    return LLVMJNI.LLVMOpInfo1_Value_get(swigCPtr, this);
  }

  public void setVariantKind(long value) {
    LLVMJNI.LLVMOpInfo1_VariantKind_set(swigCPtr, this, value);
  }

  public long getVariantKind() {
    return LLVMJNI.LLVMOpInfo1_VariantKind_get(swigCPtr, this);
  }

  public LLVMOpInfo1() {
    this(LLVMJNI.new_LLVMOpInfo1(), true);
  }

}
