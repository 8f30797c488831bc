package com.belbelio.debug.icodec.swig;

import com.belbelio.debug.disasslib.swig.TargetArch;

/**
 * Stand-in for the native assembler library, which no package serves. It has no parser: it
 * reports to its client that it cannot assemble the line, as an instruction that the target does
 * not support, so the client's own error path runs.
 */
public class AsmLib {
  private final ClientInterface client;

  public AsmLib(MemoryAllocator allocator, ClientInterface client) {
    this.client = client;
  }

  public void setTargetArch(TargetArch targetArch) {
  }

  public AsmInstruction assembleInstruction() {
    client.diagnoseError(new AsmError(AsmError.Type.ae_badInstr, AsmTokenType.at_unknown));
    return new AsmInstruction(true);
  }

  /** The stand-in holds no native memory, so there is nothing to free. */
  public void delete() {
  }
}
