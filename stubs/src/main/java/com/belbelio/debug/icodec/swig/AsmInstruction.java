package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native assembler library's parsed instruction. The stand-in parses nothing (see
 * {@link AsmLib}), so its instructions are errors with no labels and no operands.
 */
public class AsmInstruction {
  private final boolean error;

  AsmInstruction(boolean error) {
    this.error = error;
  }

  public boolean isError() {
    return error;
  }

  public SWIGTYPE_p_void getLabels() {
    return null;
  }

  public AsmOperand getOperands() {
    return null;
  }

  public int getOperandCount() {
    return 0;
  }

  public void set(AsmOperand operand, long value) {
    throw new IllegalArgumentException("the instruction has no operands");
  }

  public void setExtRegList(AsmOperand operand, long start, long count, long spacing) {
    throw new IllegalArgumentException("the instruction has no operands");
  }

  public GenericInstruction getGi() {
    throw new UnsupportedOperationException("the instruction could not be parsed");
  }

  /** The stand-in holds no native memory, so there is nothing to free. */
  public void delete() {
  }
}
