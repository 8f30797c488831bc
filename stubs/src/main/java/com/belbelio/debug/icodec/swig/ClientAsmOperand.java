package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native assembler library's operand as its client fills it in.
 */
public class ClientAsmOperand extends AsmOperand {
  private char arrangementType;
  private long lanes;
  private int scalarIndex;

  public void setType(AsmOperandType type) { this.type = type; }
  public void setValue(SWIGTYPE_p_void value) { this.value = value; }
  public void setArrangementType(char arrangementType, long lanes) {
    this.arrangementType = arrangementType;
    this.lanes = lanes;
  }
  public void setScalarIndex(int scalarIndex) { this.scalarIndex = scalarIndex; }
}
