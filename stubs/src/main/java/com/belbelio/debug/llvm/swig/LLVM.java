package com.belbelio.debug.llvm.swig;

import com.sun.jna.Pointer;

/**
 * Stand-in for the SWIG module class of the native LLVM disassembler library. It hands on to
 * LLVM's C disassembler API in Debian's libLLVM through JNA (see {@link LLVMJNI}); the targets of
 * that library are AArch64 and ARM.
 */
public class LLVM implements LLVMConstants {

  private static Pointer pointer(long cPtr) {
    return cPtr == 0 ? null : new Pointer(cPtr);
  }

  // The C API's LLVMInitializeAll* functions are static inline, so the targets' own ones are called.
  public static void LLVMInitializeAllTargetInfos() {
    LLVMJNI.C.LLVMInitializeAArch64TargetInfo();
    LLVMJNI.C.LLVMInitializeARMTargetInfo();
  }

  public static void LLVMInitializeAllTargetMCs() {
    LLVMJNI.C.LLVMInitializeAArch64TargetMC();
    LLVMJNI.C.LLVMInitializeARMTargetMC();
  }

  public static void LLVMInitializeAllDisassemblers() {
    LLVMJNI.C.LLVMInitializeAArch64Disassembler();
    LLVMJNI.C.LLVMInitializeARMDisassembler();
  }

  /**
   * Creates an A64 disassembler context with the given features; disInfo is the callback object
   * that LLVM's symbol lookups reach, or null.
   */
  public static SWIGTYPE_p_void createContextA64(SWIGTYPE_p_signed_char features, SWIGTYPE_p_void disInfo, int tagType) {
    Pointer dc = LLVMJNI.C.LLVMCreateDisasmCPUFeatures("aarch64", "", pointer(SWIGTYPE_p_signed_char.getCPtr(features)),
            pointer(SWIGTYPE_p_void.getCPtr(disInfo)), tagType, null, LLVMJNI.LOOKUP);
    return dc == null ? null : new SWIGTYPE_p_void(Pointer.nativeValue(dc), false);
  }

  public static int LLVMSetDisasmOptions(SWIGTYPE_p_void dc, long options) {
    return LLVMJNI.C.LLVMSetDisasmOptions(pointer(SWIGTYPE_p_void.getCPtr(dc)), options);
  }

  /** Writes the text NUL-terminated into outString and returns the instruction size, or 0. */
  public static long LLVMDisasmInstruction(SWIGTYPE_p_void dc, SWIGTYPE_p_unsigned_char bytes, long bytesSize, long pc, byte[] outString) {
    return LLVMJNI.C.LLVMDisasmInstruction(pointer(SWIGTYPE_p_void.getCPtr(dc)), pointer(SWIGTYPE_p_unsigned_char.getCPtr(bytes)),
            bytesSize, pc, outString, outString.length);
  }

  public static void LLVMDisasmDispose(SWIGTYPE_p_void dc) {
    LLVMJNI.C.LLVMDisasmDispose(pointer(SWIGTYPE_p_void.getCPtr(dc)));
  }
}
