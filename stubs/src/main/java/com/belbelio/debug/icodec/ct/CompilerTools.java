package com.belbelio.debug.icodec.ct;

import com.belbelio.debug.icodec.InstructionDecoder;

/**
 * Stand-in for the entry point of the native compiler tools library: its instruction decoder.
 */
public class CompilerTools {

  public static InstructionDecoder instructionDecoder() {
    return InstructionDecoder.getInstance();
  }
}
