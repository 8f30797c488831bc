package com.belbelio.debug.icodec.swig;

import com.belbelio.debug.icodec.asm.GetOperandStatus;

/**
 * Stand-in for the native assembler library's client: the library reads the source line through
 * it, token by token and operand by operand, and reports its errors to it.
 */
public abstract class ClientInterface {

  public abstract void currentToken(AsmToken token);

  public abstract void nextToken();

  public abstract GetOperandStatus getOperand(ExpectedAsmOperandType expect, AsmInstruction asminstr, ClientAsmOperand operand);

  /** @return whether the client takes the error */
  public abstract boolean diagnoseError(AsmError err);

  /** The stand-in holds no native memory, so there is nothing to free. */
  public void delete() {
  }
}
