package com.belbelio.debug.icodec.swig;

import java.util.EnumSet;

/**
 * Stand-in for the native assembler library's set of the operand kinds that it expects next.
 */
public class ExpectedAsmOperandType {
  private final EnumSet<AsmOperandType> expected;

  public ExpectedAsmOperandType(EnumSet<AsmOperandType> expected) {
    this.expected = expected;
  }

  public boolean isSingleExpect() {
    return expected.size() == 1;
  }

  public AsmOperandType getSingleExpect() {
    return expected.iterator().next();
  }

  public boolean isSet(AsmOperandType type) {
    return expected.contains(type);
  }
}
