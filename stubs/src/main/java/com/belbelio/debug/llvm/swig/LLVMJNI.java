package com.belbelio.debug.llvm.swig;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SWIG JNI glue of the native LLVM disassembler library. It hands on to LLVM's C
 * disassembler API in Debian's libLLVM (package libllvm14) through JNA; the arrays and structs of
 * the wrappers live in native memory, and the constants are those of llvm-c/DisassemblerTypes.h
 * and llvm-c/Disassembler.h.
 */
public class LLVMJNI {

  /** The functions of LLVM's C API that the wrappers use. */
  public interface CApi extends Library {
    void LLVMInitializeAArch64TargetInfo();
    void LLVMInitializeAArch64TargetMC();
    void LLVMInitializeAArch64Disassembler();
    void LLVMInitializeARMTargetInfo();
    void LLVMInitializeARMTargetMC();
    void LLVMInitializeARMDisassembler();
    Pointer LLVMCreateDisasmCPU(String triple, String cpu, Pointer disInfo, int tagType, Callback getOpInfo,
            SymbolLookup symbolLookUp);
    Pointer LLVMCreateDisasmCPUFeatures(String triple, String cpu, Pointer features, Pointer disInfo, int tagType,
            Callback getOpInfo, SymbolLookup symbolLookUp);
    int LLVMSetDisasmOptions(Pointer dc, long options);
    long LLVMDisasmInstruction(Pointer dc, Pointer bytes, long bytesSize, long pc, byte[] outString, long outStringSize);
    void LLVMDisasmDispose(Pointer dc);
  }

  /** LLVMSymbolLookupCallback: returns the name of the symbol at referenceValue, or null. */
  public interface SymbolLookup extends Callback {
    Pointer invoke(Pointer disInfo, long referenceValue, Pointer referenceType, long referencePC, Pointer referenceName);
  }

  /** The shared library: libLLVM-14.so, found on the library path. */
  public static final String LIBRARY = "LLVM-14";

  public static final CApi C = Native.load(LIBRARY, CApi.class);

  /** The director objects by their native address, so that LLVM's lookups reach them. */
  private static final Map<Long, SymbolCallBackBase> DIRECTORS = new ConcurrentHashMap<>();

  /**
   * Hands a lookup to the callback object whose address is disInfo. The object's answer must stay
   * valid until LLVM has copied it, which it does before the disassembly call returns.
   */
  static final SymbolLookup LOOKUP = (disInfo, referenceValue, referenceType, referencePC, referenceName) -> {
    SymbolCallBackBase director = DIRECTORS.get(Pointer.nativeValue(disInfo));
    long type = referenceType.getLong(0);
    referenceType.setLong(0, 0);
    referenceName.setPointer(0, null);
    if (director == null) {
      return null;
    }
    SWIGTYPE_p_signed_char name = director.callback(referenceValue, type, referencePC,
            new SWIGTYPE_p_p_char(Pointer.nativeValue(referenceName), false));
    return name == null ? null : new Pointer(SWIGTYPE_p_signed_char.getCPtr(name));
  };

  private static long calloc(long size) {
    long address = Native.malloc(size);
    new Pointer(address).setMemory(0, size, (byte) 0);
    return address;
  }

  public static int LLVMDisassembler_VariantKind_None_get() { return 0; }
  public static int LLVMDisassembler_VariantKind_ARM_HI16_get() { return 1; }
  public static int LLVMDisassembler_VariantKind_ARM_LO16_get() { return 2; }
  public static int LLVMDisassembler_VariantKind_ARM64_PAGE_get() { return 1; }
  public static int LLVMDisassembler_VariantKind_ARM64_PAGEOFF_get() { return 2; }
  public static int LLVMDisassembler_VariantKind_ARM64_GOTPAGE_get() { return 3; }
  public static int LLVMDisassembler_VariantKind_ARM64_GOTPAGEOFF_get() { return 4; }
  public static int LLVMDisassembler_VariantKind_ARM64_TLVP_get() { return 5; }
  public static int LLVMDisassembler_VariantKind_ARM64_TLVOFF_get() { return 6; }
  public static int LLVMDisassembler_ReferenceType_InOut_None_get() { return 0; }
  public static int LLVMDisassembler_ReferenceType_In_Branch_get() { return 1; }
  public static int LLVMDisassembler_ReferenceType_In_PCrel_Load_get() { return 2; }
  // The ARM64 values are 64-bit in the header; as ints they keep their low 32 bits.
  public static int LLVMDisassembler_ReferenceType_In_ARM64_ADRP_get() { return (int) 0x100000001L; }
  public static int LLVMDisassembler_ReferenceType_In_ARM64_ADDXri_get() { return (int) 0x100000002L; }
  public static int LLVMDisassembler_ReferenceType_In_ARM64_LDRXui_get() { return (int) 0x100000003L; }
  public static int LLVMDisassembler_ReferenceType_In_ARM64_LDRXl_get() { return (int) 0x100000004L; }
  public static int LLVMDisassembler_ReferenceType_In_ARM64_ADR_get() { return (int) 0x100000005L; }
  public static int LLVMDisassembler_ReferenceType_Out_SymbolStub_get() { return 1; }
  public static int LLVMDisassembler_ReferenceType_Out_LitPool_SymAddr_get() { return 2; }
  public static int LLVMDisassembler_ReferenceType_Out_LitPool_CstrAddr_get() { return 3; }
  public static int LLVMDisassembler_ReferenceType_Out_Objc_CFString_Ref_get() { return 4; }
  public static int LLVMDisassembler_ReferenceType_Out_Objc_Message_get() { return 5; }
  public static int LLVMDisassembler_ReferenceType_Out_Objc_Message_Ref_get() { return 6; }
  public static int LLVMDisassembler_ReferenceType_Out_Objc_Selector_Ref_get() { return 7; }
  public static int LLVMDisassembler_ReferenceType_Out_Objc_Class_Ref_get() { return 8; }
  public static int LLVMDisassembler_ReferenceType_DeMangled_Name_get() { return 9; }
  public static int LLVMDisassembler_Option_UseMarkup_get() { return 1; }
  public static int LLVMDisassembler_Option_PrintImmHex_get() { return 2; }
  public static int LLVMDisassembler_Option_AsmPrinterVariant_get() { return 4; }
  public static int LLVMDisassembler_Option_SetInstrComments_get() { return 8; }
  public static int LLVMDisassembler_Option_PrintLatency_get() { return 16; }

  // struct LLVMOpInfoSymbol1 { uint64_t Present; const char *Name; uint64_t Value; }: 24 bytes
  public static long new_LLVMOpInfoSymbol1() { return calloc(24); }
  public static void delete_LLVMOpInfoSymbol1(long cPtr) { Native.free(cPtr); }
  public static void LLVMOpInfoSymbol1_Present_set(long cPtr, LLVMOpInfoSymbol1 self, long value) { new Pointer(cPtr).setLong(0, value); }
  public static long LLVMOpInfoSymbol1_Present_get(long cPtr, LLVMOpInfoSymbol1 self) { return new Pointer(cPtr).getLong(0); }
  public static void LLVMOpInfoSymbol1_Name_set(long cPtr, LLVMOpInfoSymbol1 self, String value) {
    // Like SWIG's setter for a const char * member, a copy is made and never freed.
    Pointer copy = null;
    if (value != null) {
      byte[] bytes = Native.toByteArray(value);
      copy = new Pointer(Native.malloc(bytes.length));
      copy.write(0, bytes, 0, bytes.length);
    }
    new Pointer(cPtr).setPointer(8, copy);
  }
  public static String LLVMOpInfoSymbol1_Name_get(long cPtr, LLVMOpInfoSymbol1 self) {
    Pointer name = new Pointer(cPtr).getPointer(8);
    return name == null ? null : name.getString(0);
  }
  public static void LLVMOpInfoSymbol1_Value_set(long cPtr, LLVMOpInfoSymbol1 self, long value) { new Pointer(cPtr).setLong(16, value); }
  public static long LLVMOpInfoSymbol1_Value_get(long cPtr, LLVMOpInfoSymbol1 self) { return new Pointer(cPtr).getLong(16); }

  // struct LLVMOpInfo1 { LLVMOpInfoSymbol1 AddSymbol, SubtractSymbol; uint64_t Value, VariantKind; }: 64 bytes
  public static long new_LLVMOpInfo1() { return calloc(64); }
  public static void delete_LLVMOpInfo1(long cPtr) { Native.free(cPtr); }
  public static void LLVMOpInfo1_AddSymbol_set(long cPtr, LLVMOpInfo1 self, long symbol, LLVMOpInfoSymbol1 value) {
    new Pointer(cPtr).write(0, new Pointer(symbol).getByteArray(0, 24), 0, 24);
  }
  public static long LLVMOpInfo1_AddSymbol_get(long cPtr, LLVMOpInfo1 self) { return cPtr; }
  public static void LLVMOpInfo1_SubtractSymbol_set(long cPtr, LLVMOpInfo1 self, long symbol, LLVMOpInfoSymbol1 value) {
    new Pointer(cPtr).write(24, new Pointer(symbol).getByteArray(0, 24), 0, 24);
  }
  public static long LLVMOpInfo1_SubtractSymbol_get(long cPtr, LLVMOpInfo1 self) { return cPtr + 24; }
  public static void LLVMOpInfo1_Value_set(long cPtr, LLVMOpInfo1 self, long value) { new Pointer(cPtr).setLong(48, value); }
  public static long LLVMOpInfo1_Value_get(long cPtr, LLVMOpInfo1 self) { return new Pointer(cPtr).getLong(48); }
  public static void LLVMOpInfo1_VariantKind_set(long cPtr, LLVMOpInfo1 self, long value) { new Pointer(cPtr).setLong(56, value); }
  public static long LLVMOpInfo1_VariantKind_get(long cPtr, LLVMOpInfo1 self) { return new Pointer(cPtr).getLong(56); }

  public static long new_SCharArr(int nelements) { return calloc(nelements); }
  public static void delete_SCharArr(long cPtr) { Native.free(cPtr); }
  public static byte SCharArr_getitem(long cPtr, SCharArr self, int index) { return new Pointer(cPtr).getByte(index); }
  public static void SCharArr_setitem(long cPtr, SCharArr self, int index, byte value) { new Pointer(cPtr).setByte(index, value); }
  public static long SCharArr_cast(long cPtr, SCharArr self) { return cPtr; }
  public static long SCharArr_frompointer(long cPtr) { return cPtr; }

  public static long new_UCharArr(int nelements) { return calloc(nelements); }
  public static void delete_UCharArr(long cPtr) { Native.free(cPtr); }
  public static short UCharArr_getitem(long cPtr, UCharArr self, int index) { return (short) (new Pointer(cPtr).getByte(index) & 0xFF); }
  public static void UCharArr_setitem(long cPtr, UCharArr self, int index, short value) { new Pointer(cPtr).setByte(index, (byte) value); }
  public static long UCharArr_cast(long cPtr, UCharArr self) { return cPtr; }
  public static long UCharArr_frompointer(long cPtr) { return cPtr; }

  /** The native object of a callback is a word of memory; its address is the disInfo LLVM hands back. */
  public static long new_SymbolCallBackBase() { return calloc(8); }
  public static void delete_SymbolCallBackBase(long cPtr) {
    DIRECTORS.remove(cPtr);
    Native.free(cPtr);
  }
  public static void SymbolCallBackBase_director_connect(SymbolCallBackBase self, long cPtr, boolean memOwn, boolean weakGlobal) {
    DIRECTORS.put(cPtr, self);
  }
  public static void SymbolCallBackBase_change_ownership(SymbolCallBackBase self, long cPtr, boolean takeOrRelease) { }
  /** The base callback knows no symbols. */
  public static long SymbolCallBackBase_callback(long cPtr, SymbolCallBackBase self, long referenceValue, long referenceType,
          long referencePC, long referenceName) {
    return 0;
  }
  public static long SymbolCallBackBase_getThisAsVoid(long cPtr, SymbolCallBackBase self) { return cPtr; }
}
