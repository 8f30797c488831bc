package com.belbelio.debug.icodec.swig;

import java.math.BigInteger;

/**
 * Stand-in for the native codec library's generic view of a decoded instruction, filled by the
 * stand-in decoder (see com.belbelio.debug.icodec.InstructionDecoder) from Capstone's decoding.
 * The registers are numbered in the register model (see {@link SWIGicodec}), -1 where the
 * instruction has none. The immediate is the operand's value: for a branch the offset from the PC
 * as the instruction reads it (its address, plus 8 in ARM and 4 in Thumb), for ADR and ADRP the
 * offset from the instruction's address or page. A word that does not decode has the major opcode
 * gimop_undefined and only its width.
 */
public class GenericInstruction {
  private final GenericInstructionMajorOpcode majorOpcode;
  private final int minorOpcode;
  private final GenericWidth width;
  private final GenericConditionalExecution condex;
  private final boolean branch;
  private final long memoryReadSize;
  private final long memoryWriteSize;
  private final long rd;
  private final long rn;
  private final long rm;
  private final long rt;
  private final long immediate;
  private final GenericTransferSize transferSize;
  private final GenericLoadStoreMode loadStoreMode;

  public GenericInstruction(GenericWidth width) {
    this(GenericInstructionMajorOpcode.gimop_undefined, 0, width, GenericConditionalExecution.gice_al, false, 0, 0,
            -1, -1, -1, -1, 0, null, null);
  }

  /**
   * @param branch whether the instruction writes the PC
   * @param minorOpcode the ordinal of the minor opcode in the enumeration of its major opcode
   */
  public GenericInstruction(GenericInstructionMajorOpcode majorOpcode, int minorOpcode, GenericWidth width,
          GenericConditionalExecution condex, boolean branch, long memoryReadSize, long memoryWriteSize, long rd,
          long rn, long rm, long rt, long immediate, GenericTransferSize transferSize,
          GenericLoadStoreMode loadStoreMode) {
    this.majorOpcode = majorOpcode;
    this.minorOpcode = minorOpcode;
    this.width = width;
    this.condex = condex;
    this.branch = branch;
    this.memoryReadSize = memoryReadSize;
    this.memoryWriteSize = memoryWriteSize;
    this.rd = rd;
    this.rn = rn;
    this.rm = rm;
    this.rt = rt;
    this.immediate = immediate;
    this.transferSize = transferSize;
    this.loadStoreMode = loadStoreMode;
  }

  public GenericInstructionMajorOpcode majorOpcode() { return majorOpcode; }
  public int minorOpcode() { return minorOpcode; }
  public GenericWidth width() { return width; }
  public GenericConditionalExecution condex() { return condex; }
  /** @return whether the instruction writes the PC; the model is the instruction's own */
  public boolean isBranch(GenericRegisterModel model) { return branch; }
  public long memoryReadSize() { return memoryReadSize; }
  public long memoryWriteSize() { return memoryWriteSize; }
  public long rd() { return rd; }
  public long rn() { return rn; }
  public long rm() { return rm; }
  public long rt() { return rt; }
  public long immediate() { return immediate; }
  public BigInteger immediate64() { return BigInteger.valueOf(immediate); }
  public long signedImmediate() { return immediate; }
  public GenericTransferSize transferSize() { return transferSize; }
  public GenericLoadStoreMode loadStoreMode() { return loadStoreMode; }

  // Read by the assembler and by the stack frame decoder alone, which nothing here decodes for.
  public long theARMPreferredRotation() { return 0; }
  public long loadStoreMultipleReglist() { return 0; }
  public GenericCCEffect cc() { return null; }
  public GenericLoadStoreMultipleMode loadStoreMultipleMode() { return null; }
}
