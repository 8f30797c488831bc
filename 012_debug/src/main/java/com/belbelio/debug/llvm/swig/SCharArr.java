/*
 * Owning Java handle for a native signed-char array, with indexed element access and conversion to
 * and from a plain char pointer.
 */
package com.belbelio.debug.llvm.swig;

public class SCharArr {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SCharArr(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SCharArr obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Frees the memory at garbage collection if delete was never called; delete zeroes the address,
   * so the memory is never freed twice.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        LLVMJNI.delete_SCharArr(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SCharArr(int nelements) {
    this(LLVMJNI.new_SCharArr(nelements), true);
  }

  public byte getitem(int index) {
    return LLVMJNI.SCharArr_getitem(swigCPtr, this, index);
  }

  public void setitem(int index, byte value) {
    LLVMJNI.SCharArr_setitem(swigCPtr, this, index, value);
  }

  /**
   * The returned pointer shares this memory without owning it, so it is invalid once this array is
   * deleted.
   */
  public SWIGTYPE_p_signed_char cast() {
    long cPtr = LLVMJNI.SCharArr_cast(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_signed_char(cPtr, false);
  }

  /**
   * Wraps existing memory as non-owning, so delete on the result never frees it; the Java side
   * does not check indices.
   */
  public static SCharArr frompointer(SWIGTYPE_p_signed_char t) {
    long cPtr = LLVMJNI.SCharArr_frompointer(SWIGTYPE_p_signed_char.getCPtr(t));
    return (cPtr == 0) ? null : new SCharArr(cPtr, false);
  }

}
