package com.belbelio.debug.icodec;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.icodec.swig.GenericInstruction;
import com.belbelio.debug.icodec.swig.GenericWidth;

/**
 * Stand-in for an instruction decoded by the native codec library. The stand-in decodes nothing
 * (see {@link InstructionDecoder}): an instruction knows its size alone, uses no registers that
 * are known, and is neither a branch nor a call, so the callers treat it as a plain instruction.
 */
public class Instruction implements AutoCloseable {
  private final int size;
  private final GenericInstruction instruction;

  Instruction(int size) {
    this.size = size;
    this.instruction = new GenericInstruction(size == 2 ? GenericWidth.giw_N : GenericWidth.giw_W);
  }

  public GenericInstruction getInstruction() { return instruction; }
  public int getSize() { return size; }
  public long getCoreRegistersUsed() { return 0; }
  public long getSpecialRegistersUsed() { return 0; }
  public boolean isBranch() { return false; }
  public boolean isCall() { return false; }
  public boolean isBranchOrCall() { return false; }
  public boolean isBX() { return false; }
  public boolean isBXusingLR() { return false; }
  public boolean isMOVfromPCtoR() { return false; }
  public boolean isConditional() { return false; }
  public boolean mightChangeInstructionSet() { return false; }

  /** @return null: the destination of the instruction is not known */
  public IAddress determineDestination(IExecutionContext execContext, IAddress address, IAddress execAddress,
          IRegisterContext registerContext, IInstructionSet instructionSet) {
    return null;
  }

  @Override
  public void close() {
  }
}
