package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native assembler library's operand of an instruction: its kind and a pointer
 * to its value.
 */
public class AsmOperand {
  protected AsmOperandType type;
  protected SWIGTYPE_p_void value;

  public AsmOperandType getType() {
    return type;
  }

  public SWIGTYPE_p_void getValue() {
    return value;
  }

  /** The lists of S, D and Q registers carry their first register, count and spacing packed. */
  public boolean isExtRegList() {
    return type == AsmOperandType.ao_extreg_S_list || type == AsmOperandType.ao_extreg_D_list
            || type == AsmOperandType.ao_extreg_Q_list;
  }
}
