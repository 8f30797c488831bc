/*
 * Java handle to a native callback object, holding its native pointer and a flag for whether this
 * wrapper must free it. The public constructor builds the native object, then connects it as a
 * director so native calls reach this Java object.
 */
package com.belbelio.debug.llvm.swig;

public class SymbolCallBackBase {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SymbolCallBackBase(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SymbolCallBackBase obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Frees native memory only when owned, then zeroes the pointer so repeated calls do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        LLVMJNI.delete_SymbolCallBackBase(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * After this, delete only clears the pointer; the native side is informed too.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    LLVMJNI.SymbolCallBackBase_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    LLVMJNI.SymbolCallBackBase_change_ownership(this, swigCPtr, true);
  }

  public SWIGTYPE_p_signed_char callback(long referenceValue, long referenceType, long referencePC, SWIGTYPE_p_p_char referenceName) {
    long cPtr = LLVMJNI.SymbolCallBackBase_callback(swigCPtr, this, referenceValue, referenceType, referencePC, SWIGTYPE_p_p_char.getCPtr(referenceName));
    // Result wrappers never own their pointer, so deleting them leaves native memory alone.
    return (cPtr == 0) ? null : new SWIGTYPE_p_signed_char(cPtr, false);
  }

  public SWIGTYPE_p_void getThisAsVoid() {
    long cPtr = LLVMJNI.SymbolCallBackBase_getThisAsVoid(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public SymbolCallBackBase() {
    this(LLVMJNI.new_SymbolCallBackBase(), true);
    // Runs after the native object exists because connecting needs its pointer.
    LLVMJNI.SymbolCallBackBase_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
