package com.belbelio.debug.icodec.swig;

import java.math.BigInteger;

/**
 * Stand-in for the native codec library's decoded instruction. The stand-in decodes nothing: its
 * instructions have the major opcode gimop_undefined and no operands, and of them only the width
 * is known; as far as is known they access no memory, are unconditional and do not branch.
 */
public class GenericInstruction {
  private final GenericWidth width;

  public GenericInstruction(GenericWidth width) {
    this.width = width;
  }

  public GenericInstructionMajorOpcode majorOpcode() { return GenericInstructionMajorOpcode.gimop_undefined; }
  public GenericWidth width() { return width; }
  public GenericConditionalExecution condex() { return GenericConditionalExecution.gice_al; }
  public boolean isBranch(GenericRegisterModel model) { return false; }
  public long memoryReadSize() { return 0; }
  public long memoryWriteSize() { return 0; }

  // The operands of an undefined instruction: none.
  public int minorOpcode() { return 0; }
  public long rd() { return 0; }
  public long rn() { return 0; }
  public long rm() { return 0; }
  public long rt() { return 0; }
  public long immediate() { return 0; }
  public BigInteger immediate64() { return BigInteger.ZERO; }
  public long signedImmediate() { return 0; }
  public long theARMPreferredRotation() { return 0; }
  public long loadStoreMultipleReglist() { return 0; }
  public GenericCCEffect cc() { return null; }
  public GenericLoadStoreMode loadStoreMode() { return null; }
  public GenericLoadStoreMultipleMode loadStoreMultipleMode() { return null; }
  public GenericTransferSize transferSize() { return null; }
}
