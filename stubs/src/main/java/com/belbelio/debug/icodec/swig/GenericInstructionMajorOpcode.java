package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native codec library's enumeration of the major opcodes of its decoded
 * instructions; gimop_undefined is that of a word that it cannot decode, and gimop_other that of a
 * decoded instruction in none of the other classes.
 */
public enum GenericInstructionMajorOpcode {
  gimop_undefined,
  gimop_adr,
  gimop_barrier,
  gimop_branch_imm,
  gimop_branch_reg,
  gimop_branch_table,
  gimop_compare_branch,
  gimop_dp_imm,
  gimop_dp_reg,
  gimop_handler_branch,
  gimop_hint,
  gimop_ldmstm,
  gimop_ldrstr_imm,
  gimop_proc_state,
  gimop_test_and_branch,
  gimop_other
}
