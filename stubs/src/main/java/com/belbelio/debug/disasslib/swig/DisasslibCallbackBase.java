package com.belbelio.debug.disasslib.swig;

/**
 * Stand-in for the native disassembler library's callback class: subclasses name the operands
 * that the disassembler asks about (see {@link SWIGdisasslib}); the base names none.
 */
public class DisasslibCallbackBase {

  /**
   * @return the text for the operand at address, or null to keep the disassembler's own
   */
  public String callback(InstructionType type, int value, long address, int accessSize) {
    return null;
  }

  /** The stand-in holds no native memory, so there is nothing to free. */
  public void delete() {
  }
}
