package com.belbelio.debug.disasslib.swig;

import com.belbelio.debug.disasslib.swig.Architecture.CoreVersion;

import com.sun.jna.Memory;

/**
 * Stand-in for the native disassembler library's opaque handle of a disassembler instance; here
 * the handle holds that instance's address, callback and core.
 */
public class SWIGTYPE_p_void {
  final long pc;
  DisasslibCallbackBase callback;
  CoreVersion core = CoreVersion.core_v7A;
  /** The callback's last answer, while LLVM reads it. */
  Memory answer;

  SWIGTYPE_p_void(long pc) {
    this.pc = pc;
  }
}
