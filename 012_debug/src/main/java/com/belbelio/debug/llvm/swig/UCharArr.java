/*
 * Wraps a native unsigned char array, created with a length or viewed from an existing pointer,
 * and reads or writes elements by index through native calls.
 */
package com.belbelio.debug.llvm.swig;

public class UCharArr {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected UCharArr(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(UCharArr obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Garbage collection frees a still-owned native array through delete.
   */
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        LLVMJNI.delete_UCharArr(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public UCharArr(int nelements) {
    this(LLVMJNI.new_UCharArr(nelements), true);
  }

  /**
   * Returned as short so unsigned values up to 255 fit.
   */
  public short getitem(int index) {
    return LLVMJNI.UCharArr_getitem(swigCPtr, this, index);
  }

  public void setitem(int index, short value) {
    LLVMJNI.UCharArr_setitem(swigCPtr, this, index, value);
  }

  public SWIGTYPE_p_unsigned_char cast() {
    long cPtr = LLVMJNI.UCharArr_cast(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }

  /**
   * The wrapper does not own this memory, so its delete never frees the pointer passed in.
   */
  public static UCharArr frompointer(SWIGTYPE_p_unsigned_char t) {
    long cPtr = LLVMJNI.UCharArr_frompointer(SWIGTYPE_p_unsigned_char.getCPtr(t));
    return (cPtr == 0) ? null : new UCharArr(cPtr, false);
  }

}
