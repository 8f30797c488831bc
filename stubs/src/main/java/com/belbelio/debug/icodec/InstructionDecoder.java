package com.belbelio.debug.icodec;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.disasslib.swig.Architecture;
import com.belbelio.text.FormattedException;

/**
 * Stand-in for the instruction decoder of the native codec library, which no package serves. It
 * cannot decode, so it reports every word as an undefined instruction of the size that the
 * instruction set gives it: 4 bytes, or in Thumb 2 bytes unless the first halfword, in the upper
 * half of the word, starts a 32-bit instruction.
 */
public class InstructionDecoder {
  private static final InstructionDecoder INSTANCE = new InstructionDecoder();

  public static InstructionDecoder getInstance() {
    return INSTANCE;
  }

  public Instruction decode(long encoded, IArchitecture architecture, IInstructionSet instructionSet) {
    boolean thumb = instructionSet == ARMInstructionSets.THUMB || instructionSet == ARMInstructionSets.THUMB2EE;
    return thumb ? decodeThumb(encoded) : new Instruction(4);
  }

  public Instruction decodeA32(long encoded, Architecture architecture) throws FormattedException {
    return new Instruction(4);
  }

  public Instruction decodeThumb(long encoded, Architecture architecture) throws FormattedException {
    return decodeThumb(encoded);
  }

  public Instruction decodeT2EE(long encoded, Architecture architecture) throws FormattedException {
    return decodeThumb(encoded);
  }

  public Instruction decodeA64(long encoded, Architecture architecture) throws FormattedException {
    return new Instruction(4);
  }

  private static Instruction decodeThumb(long encoded) {
    // The first halfword of a 32-bit instruction starts with 0b11101, 0b11110 or 0b11111.
    return new Instruction(((encoded >>> 27) & 0x1F) >= 0x1D ? 4 : 2);
  }
}
