/*
 * Java peer of the native symbol record holding a presence value, a name and a value, with the
 * same pointer-and-ownership scheme as LLVMOpInfo1.
 */
package com.belbelio.debug.llvm.swig;

public class LLVMOpInfoSymbol1 {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected LLVMOpInfoSymbol1(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LLVMOpInfoSymbol1 obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Frees only records this peer allocated through the public constructor; views returned by
   * LLVMOpInfo1 getters are only detached.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        LLVMJNI.delete_LLVMOpInfoSymbol1(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setPresent(long value) {
    LLVMJNI.LLVMOpInfoSymbol1_Present_set(swigCPtr, this, value);
  }

  public long getPresent() {
    return LLVMJNI.LLVMOpInfoSymbol1_Present_get(swigCPtr, this);
  }

  public void setName(String value) {
    LLVMJNI.LLVMOpInfoSymbol1_Name_set(swigCPtr, this, value);
  }

  public String getName() {
    return LLVMJNI.LLVMOpInfoSymbol1_Name_get(swigCPtr, this);
  }

  public void setValue(long value) {
    LLVMJNI.LLVMOpInfoSymbol1_Value_set(swigCPtr, this, value);
  }

  public long getValue() {
    return LLVMJNI.LLVMOpInfoSymbol1_Value_get(swigCPtr, this);
  }

  public LLVMOpInfoSymbol1() {
    this(LLVMJNI.new_LLVMOpInfoSymbol1(), true);
  }

}
