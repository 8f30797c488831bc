package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native assembler library's enumeration of the kinds of operand: core,
 * coprocessor, extension (FP and SIMD) and AArch64 registers and lists of them, immediates and
 * labels.
 */
public enum AsmOperandType {
  ao_armreg,
  ao_armreglist,
  ao_coproname,
  ao_coproreg,
  ao_extreg_B,
  ao_extreg_H,
  ao_extreg_S,
  ao_extreg_D,
  ao_extreg_Q,
  ao_extreg_vector,
  ao_extreg_S_list,
  ao_extreg_D_list,
  ao_extreg_Q_list,
  ao_extreg_vector_list,
  ao_wreg,
  ao_xreg,
  ao_wreg_list,
  ao_xreg_list,
  ao_imm,
  ao_label
}
