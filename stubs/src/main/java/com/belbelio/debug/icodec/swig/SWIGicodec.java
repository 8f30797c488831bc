package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's module functions: pointers to unsigned integers, and
 * the register model, in which the general registers count from 0 and the special ones follow
 * them (AArch32: SP 13, LR 14, PC 15; AArch64: LR 30, SP 31, the zero register 32, PC 33).
 */
public class SWIGicodec {

  public static SWIGTYPE_p_unsigned_int new_uint_p() {
    return new SWIGTYPE_p_unsigned_int();
  }

  public static void delete_uint_p(SWIGTYPE_p_unsigned_int pointer) {
  }

  public static void uint_p_assign(SWIGTYPE_p_unsigned_int pointer, long value) {
    pointer.value = value;
  }

  public static long uint_p_value(SWIGTYPE_p_unsigned_int pointer) {
    return pointer.value;
  }

  public static SWIGTYPE_p_void uint_p_to_void_p(SWIGTYPE_p_unsigned_int pointer) {
    return new SWIGTYPE_p_void(pointer);
  }

  public static SWIGTYPE_p_unsigned_int void_p_to_uint_p(SWIGTYPE_p_void pointer) {
    return (SWIGTYPE_p_unsigned_int) pointer.target;
  }

  /** The stand-in's instructions have no operands (see {@link AsmInstruction}). */
  public static AsmOperand AsmOperandArray_getitem(AsmOperand operands, int index) {
    throw new IndexOutOfBoundsException("the instruction has no operands");
  }

  public static boolean genericRegisterSpecialExists(GenericRegisterModel model, GenericRegisterSpecial special) {
    return model == GenericRegisterModel.grm_aarch64 || special != GenericRegisterSpecial.grs_ZERO;
  }

  public static long genericRegisterForSpecial(GenericRegisterModel model, GenericRegisterSpecial special) {
    if (!genericRegisterSpecialExists(model, special)) {
      throw new IllegalArgumentException(model + " has no " + special);
    }
    switch (special) {
    case grs_SP:
      return model == GenericRegisterModel.grm_aarch64 ? 31 : 13;
    case grs_LR:
      return model == GenericRegisterModel.grm_aarch64 ? 30 : 14;
    case grs_PC:
      return model == GenericRegisterModel.grm_aarch64 ? 33 : 15;
    default:
      return 32;
    }
  }

  public static boolean encodeFailedMiscImmediate(EncodeError error) {
    throw new UnsupportedOperationException("the stand-in of the native codec cannot encode");
  }

  public static boolean encodeFailedMiscDt(EncodeError error) {
    throw new UnsupportedOperationException("the stand-in of the native codec cannot encode");
  }
}
