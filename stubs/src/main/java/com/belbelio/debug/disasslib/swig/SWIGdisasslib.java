package com.belbelio.debug.disasslib.swig;

import com.belbelio.debug.disasslib.swig.Architecture.CoreVersion;
import com.belbelio.debug.llvm.swig.LLVM;
import com.belbelio.debug.llvm.swig.LLVMJNI;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Stand-in for the native disassembler library of ARM, Thumb and A64 code. It hands on to LLVM's
 * disassembler in Debian's libLLVM, through the JNA binding of com.belbelio.debug.llvm.swig, with
 * the triple that the core of the target architecture selects. LLVM's lookup of a branch target
 * reaches the callback as D_BORBL, and the callback's text stands for the target. Each result
 * starts with the size of the instruction in bytes; a word that LLVM cannot decode gives
 * "&lt;unknown&gt;" after its size.
 */
public class SWIGdisasslib {

  private static final int OPTION_PRINT_IMM_HEX = 2;
  private static final int REFERENCE_IN_BRANCH = 1;

  /** The disassembler whose instruction LLVM is decoding on this thread. */
  private static final ThreadLocal<SWIGTYPE_p_void> CURRENT = new ThreadLocal<>();

  private static final LLVMJNI.SymbolLookup LOOKUP = (disInfo, referenceValue, referenceType, referencePC, referenceName) -> {
    long type = referenceType.getLong(0);
    referenceType.setLong(0, 0);
    referenceName.setPointer(0, null);
    SWIGTYPE_p_void disas = CURRENT.get();
    if (type != REFERENCE_IN_BRANCH || disas == null || disas.callback == null) {
      return null;
    }
    String text = disas.callback.callback(InstructionType.D_BORBL, 0, referenceValue, 0);
    if (text == null) {
      return null;
    }
    // Kept until the disassembly returns; LLVM copies the name before that.
    disas.answer = new Memory(Native.toByteArray(text).length);
    disas.answer.setString(0, text);
    return disas.answer;
  };

  static {
    LLVM.LLVMInitializeAllTargetInfos();
    LLVM.LLVMInitializeAllTargetMCs();
    LLVM.LLVMInitializeAllDisassemblers();
  }

  public static SWIGTYPE_p_void disasslibWrapperNew(long pc) {
    return new SWIGTYPE_p_void(pc);
  }

  public static void disasslibWrapperSetCallback(SWIGTYPE_p_void disas, DisasslibCallbackBase callback) {
    disas.callback = callback;
  }

  public static void setArchitecuralDisas(SWIGTYPE_p_void disas, TargetArch targetArch) {
    disas.core = targetArch.getArchitecture().getCore();
  }

  public static void disasslibWrapperFree(SWIGTYPE_p_void disas) {
    disas.callback = null;
  }

  public static String disasslibWrapperDisassembleARM(SWIGTYPE_p_void disas, int instr) {
    boolean v8 = disas.core == CoreVersion.core_v8A || disas.core == CoreVersion.core_v8A_32;
    return disassemble(disas, v8 ? "armv8a" : "armv7a", littleEndian(instr, 4), 4);
  }

  /** LLVM has no ThumbEE state, so thumbEE code is decoded as Thumb. */
  public static String disasslibWrapperDisassembleThumb(SWIGTYPE_p_void disas, short instr1, short instr2, boolean thumbEE) {
    String triple;
    switch (disas.core) {
    case core_v6M:
    case core_v6SM:
      triple = "thumbv6m";
      break;
    case core_v7M:
      triple = "thumbv7m";
      break;
    case core_v7EM:
      triple = "thumbv7em";
      break;
    case core_v8A:
    case core_v8A_32:
      triple = "thumbv8a";
      break;
    default:
      triple = "thumbv7a";
      break;
    }
    byte[] bytes = new byte[4];
    System.arraycopy(littleEndian(instr1, 2), 0, bytes, 0, 2);
    System.arraycopy(littleEndian(instr2, 2), 0, bytes, 2, 2);
    // A first halfword from 0xE800 up starts a 32-bit instruction.
    return disassemble(disas, triple, bytes, (instr1 & 0xF800) >= 0xE800 ? 4 : 2);
  }

  public static String disasslibWrapperDisassembleAArch64(SWIGTYPE_p_void disas, int instr) {
    return disassemble(disas, "aarch64", littleEndian(instr, 4), 4);
  }

  private static byte[] littleEndian(int value, int size) {
    byte[] bytes = new byte[size];
    for (int i = 0; i < size; i++) {
      bytes[i] = (byte) (value >>> (8 * i));
    }
    return bytes;
  }

  private static String disassemble(SWIGTYPE_p_void disas, String triple, byte[] code, int sizeIfUnknown) {
    Pointer dc = LLVMJNI.C.LLVMCreateDisasmCPU(triple, "", null, 0, null, LOOKUP);
    Memory bytes = new Memory(code.length);
    bytes.write(0, code, 0, code.length);
    byte[] text = new byte[256];
    long size;
    CURRENT.set(disas);
    try {
      LLVMJNI.C.LLVMSetDisasmOptions(dc, OPTION_PRINT_IMM_HEX);
      size = LLVMJNI.C.LLVMDisasmInstruction(dc, bytes, code.length, disas.pc, text, text.length);
    } finally {
      CURRENT.remove();
      disas.answer = null;
      LLVMJNI.C.LLVMDisasmDispose(dc);
    }
    if (size == 0) {
      return sizeIfUnknown + "<unknown>";
    }
    // LLVM writes "\tmnemonic\toperands" and quotes symbol names that hold spaces.
    return size + Native.toString(text).replace("\"", "").trim().replace('\t', ' ');
  }
}
