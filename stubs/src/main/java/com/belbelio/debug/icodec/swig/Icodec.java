package com.belbelio.debug.icodec.swig;

import com.belbelio.debug.disasslib.swig.TargetArch;

/**
 * Stand-in for the native instruction codec, which no package serves: it encodes nothing.
 */
public class Icodec implements AutoCloseable {
  /** Report a failure rather than choose another form of the instruction. */
  public static final int behaviour_encode_strict = 1;

  public Icodec(TargetArch targetArch) {
  }

  /** The stand-in encodes nothing, whatever the behaviour. */
  public void behaviour(int behaviour) {
  }

  /** @return false: the stand-in cannot encode */
  public boolean encode(GenericInstruction instruction, SWIGTYPE_p_unsigned_int encoded) {
    return false;
  }

  public EncodeError encode2(GenericInstruction instruction, SWIGTYPE_p_unsigned_int encoded) {
    throw new UnsupportedOperationException("the stand-in of the native codec cannot encode");
  }

  @Override
  public void close() {
  }
}
