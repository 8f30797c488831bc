package com.belbelio.debug.icodec;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.icodec.swig.GenericInstruction;

/**
 * Stand-in for an instruction decoded by the native codec library, as the stand-in decoder
 * ({@link InstructionDecoder}) fills it from Capstone's decoding. The register masks hold a bit
 * for each register that the instruction reads or writes: the core mask R0 to R15 in AArch32, X0
 * to X30 in AArch64; the special mask, in AArch64 only, SP (bit 0), LR (1), PC (2) and the zero
 * register (3).
 */
public class Instruction implements AutoCloseable {

  /** What an instruction is, in the terms of the callers. */
  static final int BRANCH = 1, CALL = 2, BX = 4, BX_USING_LR = 8, MOV_FROM_PC_TO_R = 16, CONDITIONAL = 32,
          MIGHT_CHANGE_INSTRUCTION_SET = 64, UNDEFINED = 128, WORD_ALIGNED_TARGET = 256;

  private final int size;
  private final GenericInstruction instruction;
  private final int kind;
  private final boolean a64;
  private final long coreRegistersUsed;
  private final long specialRegistersUsed;
  /** The destination's offset from the instruction's address, if it is an immediate. */
  private final Long targetOffset;
  /** The register that holds the destination, or -1. */
  private final int targetRegister;

  Instruction(int size, GenericInstruction instruction, int kind, boolean a64, long coreRegistersUsed,
          long specialRegistersUsed, Long targetOffset, int targetRegister) {
    this.size = size;
    this.instruction = instruction;
    this.kind = kind;
    this.a64 = a64;
    this.coreRegistersUsed = coreRegistersUsed;
    this.specialRegistersUsed = specialRegistersUsed;
    this.targetOffset = targetOffset;
    this.targetRegister = targetRegister;
  }

  public GenericInstruction getInstruction() { return instruction; }
  public int getSize() { return size; }
  public long getCoreRegistersUsed() { return coreRegistersUsed; }
  public long getSpecialRegistersUsed() { return specialRegistersUsed; }
  public boolean isBranch() { return is(BRANCH); }
  public boolean isCall() { return is(CALL); }
  /** @return whether the instruction is a BX, which is a branch or a call as the code before it says */
  public boolean isBranchOrCall() { return is(BX); }
  public boolean isBX() { return is(BX); }
  public boolean isBXusingLR() { return is(BX_USING_LR); }
  public boolean isMOVfromPCtoR() { return is(MOV_FROM_PC_TO_R); }
  public boolean isConditional() { return is(CONDITIONAL); }
  public boolean mightChangeInstructionSet() { return is(MIGHT_CHANGE_INSTRUCTION_SET); }

  private boolean is(int flag) {
    return (kind & flag) != 0;
  }

  /**
   * @return where execution goes after the instruction at address: the next instruction for one
   *         that does not branch; an immediate target; the value of a register that a branch goes
   *         to, when address is the execution address so that the register context holds the
   *         value that the branch will use (in AArch32 without the Thumb bit); else null
   */
  public IAddress determineDestination(IExecutionContext execContext, IAddress address, IAddress execAddress,
          IRegisterContext registerContext, IInstructionSet instructionSet) {
    if (is(UNDEFINED)) {
      return null;
    }
    if (!is(BRANCH) && !is(CALL)) {
      return address.addOffset(size);
    }
    if (targetOffset != null) {
      // A Thumb BLX goes to an ARM address counted from the word-aligned PC.
      return address.addOffset(targetOffset - (is(WORD_ALIGNED_TARGET) ? address.getAddress() & 2 : 0));
    }
    if (targetRegister < 0 || registerContext == null || !address.equals(execAddress)) {
      return null;
    }
    // SP and LR are read under the names that the rest of the program reads them by.
    IRegisterName name = a64 ? ObanRegisterNames.fromString("X" + targetRegister)
            : ARMRegisterNames.fromString(targetRegister == 13 ? "SP" : targetRegister == 14 ? "LR" : "R" + targetRegister);
    IRegister register = registerContext.findRegisterOrNull(name);
    if (register == null) {
      return null;
    }
    try {
      long value = register.getValueAsLong(execContext) & (a64 ? ~0L : 0xFFFFFFFEL);
      return address.addOffset(value - address.getAddress());
    } catch (Exception e) {
      return null;
    }
  }

  /** The decoded instruction holds no native memory: Capstone's is freed as it is decoded. */
  @Override
  public void close() {
  }
}
