/*
 * Java view of a native byte-order enumeration, mapping each constant to the integer passed across
 * JNI.
 */
package com.belbelio.debug.llvm.swig;

public enum LLVMByteOrdering {
  LLVMBigEndian,
  LLVMLittleEndian;

  public final int swigValue() {
    return swigValue;
  }

  public static LLVMByteOrdering swigToEnum(int swigValue) {
    LLVMByteOrdering[] swigValues = LLVMByteOrdering.class.getEnumConstants();
    // The fast path assumes the value equals the ordinal, then a linear scan follows, and unknown
    // values throw. Here LLVMBigEndian is 0 and LLVMLittleEndian is 1, both from the no-argument
    // constructor.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (LLVMByteOrdering swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + LLVMByteOrdering.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private LLVMByteOrdering() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private LLVMByteOrdering(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private LLVMByteOrdering(LLVMByteOrdering swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter lives in a nested class because enum constructors cannot read the enum's own
   * non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
