/*
 * Exposes the LLVM C disassembler's enumeration and flag values as ints read from the native
 * library through LLVMJNI getters. Each value is fetched when the interface is first initialized
 * rather than inlined at compile time, so the native library must already be loaded. If a getter
 * fails during that step, the interface stays uninitialized and later accesses fail with
 * NoClassDefFoundError.
 */
package com.belbelio.debug.llvm.swig;

public interface LLVMConstants {
    /**
     * Variant kinds describe how an operand's symbol is modified, as carried in the VariantKind
     * field of LLVMOpInfo1. None means no modifier; the others are specific to ARM and ARM64.
     */
    public final static int LLVMDisassembler_VariantKind_None = LLVMJNI.LLVMDisassembler_VariantKind_None_get();
    public final static int LLVMDisassembler_VariantKind_ARM_HI16 = LLVMJNI.LLVMDisassembler_VariantKind_ARM_HI16_get();
    public final static int LLVMDisassembler_VariantKind_ARM_LO16 = LLVMJNI.LLVMDisassembler_VariantKind_ARM_LO16_get();
    public final static int LLVMDisassembler_VariantKind_ARM64_PAGE = LLVMJNI.LLVMDisassembler_VariantKind_ARM64_PAGE_get();
    public final static int LLVMDisassembler_VariantKind_ARM64_PAGEOFF = LLVMJNI.LLVMDisassembler_VariantKind_ARM64_PAGEOFF_get();
    public final static int LLVMDisassembler_VariantKind_ARM64_GOTPAGE = LLVMJNI.LLVMDisassembler_VariantKind_ARM64_GOTPAGE_get();
    public final static int LLVMDisassembler_VariantKind_ARM64_GOTPAGEOFF = LLVMJNI.LLVMDisassembler_VariantKind_ARM64_GOTPAGEOFF_get();
    public final static int LLVMDisassembler_VariantKind_ARM64_TLVP = LLVMJNI.LLVMDisassembler_VariantKind_ARM64_TLVP_get();
    public final static int LLVMDisassembler_VariantKind_ARM64_TLVOFF = LLVMJNI.LLVMDisassembler_VariantKind_ARM64_TLVOFF_get();
    /**
     * Reference types pass between the disassembler and the symbol lookup callback. The In values
     * tell the callback what kind of reference the instruction makes, and InOut_None marks no
     * particular kind.
     */
    public final static int LLVMDisassembler_ReferenceType_InOut_None = LLVMJNI.LLVMDisassembler_ReferenceType_InOut_None_get();
    public final static int LLVMDisassembler_ReferenceType_In_Branch = LLVMJNI.LLVMDisassembler_ReferenceType_In_Branch_get();
    public final static int LLVMDisassembler_ReferenceType_In_PCrel_Load = LLVMJNI.LLVMDisassembler_ReferenceType_In_PCrel_Load_get();
    public final static int LLVMDisassembler_ReferenceType_In_ARM64_ADRP = LLVMJNI.LLVMDisassembler_ReferenceType_In_ARM64_ADRP_get();
    public final static int LLVMDisassembler_ReferenceType_In_ARM64_ADDXri = LLVMJNI.LLVMDisassembler_ReferenceType_In_ARM64_ADDXri_get();
    public final static int LLVMDisassembler_ReferenceType_In_ARM64_LDRXui = LLVMJNI.LLVMDisassembler_ReferenceType_In_ARM64_LDRXui_get();
    public final static int LLVMDisassembler_ReferenceType_In_ARM64_LDRXl = LLVMJNI.LLVMDisassembler_ReferenceType_In_ARM64_LDRXl_get();
    public final static int LLVMDisassembler_ReferenceType_In_ARM64_ADR = LLVMJNI.LLVMDisassembler_ReferenceType_In_ARM64_ADR_get();
    /**
     * The Out values are set by the callback to describe what the resolved reference points at.
     */
    public final static int LLVMDisassembler_ReferenceType_Out_SymbolStub = LLVMJNI.LLVMDisassembler_ReferenceType_Out_SymbolStub_get();
    public final static int LLVMDisassembler_ReferenceType_Out_LitPool_SymAddr = LLVMJNI.LLVMDisassembler_ReferenceType_Out_LitPool_SymAddr_get();
    public final static int LLVMDisassembler_ReferenceType_Out_LitPool_CstrAddr = LLVMJNI.LLVMDisassembler_ReferenceType_Out_LitPool_CstrAddr_get();
    public final static int LLVMDisassembler_ReferenceType_Out_Objc_CFString_Ref = LLVMJNI.LLVMDisassembler_ReferenceType_Out_Objc_CFString_Ref_get();
    public final static int LLVMDisassembler_ReferenceType_Out_Objc_Message = LLVMJNI.LLVMDisassembler_ReferenceType_Out_Objc_Message_get();
    public final static int LLVMDisassembler_ReferenceType_Out_Objc_Message_Ref = LLVMJNI.LLVMDisassembler_ReferenceType_Out_Objc_Message_Ref_get();
    public final static int LLVMDisassembler_ReferenceType_Out_Objc_Selector_Ref = LLVMJNI.LLVMDisassembler_ReferenceType_Out_Objc_Selector_Ref_get();
    public final static int LLVMDisassembler_ReferenceType_Out_Objc_Class_Ref = LLVMJNI.LLVMDisassembler_ReferenceType_Out_Objc_Class_Ref_get();
    /**
     * Belongs to the same reference-type exchange and concerns demangled symbol names.
     */
    public final static int LLVMDisassembler_ReferenceType_DeMangled_Name = LLVMJNI.LLVMDisassembler_ReferenceType_DeMangled_Name_get();
    /**
     * Option values are bit flags that can be ORed together and passed to LLVMSetDisasmOptions.
     * Disassembler sets only PrintImmHex, read through the LLVM class, so immediates print in
     * hexadecimal.
     */
    public final static int LLVMDisassembler_Option_UseMarkup = LLVMJNI.LLVMDisassembler_Option_UseMarkup_get();
    public final static int LLVMDisassembler_Option_PrintImmHex = LLVMJNI.LLVMDisassembler_Option_PrintImmHex_get();
    public final static int LLVMDisassembler_Option_AsmPrinterVariant = LLVMJNI.LLVMDisassembler_Option_AsmPrinterVariant_get();
    public final static int LLVMDisassembler_Option_SetInstrComments = LLVMJNI.LLVMDisassembler_Option_SetInstrComments_get();
    public final static int LLVMDisassembler_Option_PrintLatency = LLVMJNI.LLVMDisassembler_Option_PrintLatency_get();
}
