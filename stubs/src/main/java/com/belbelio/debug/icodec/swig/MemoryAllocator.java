package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native assembler library's memory allocator; the stand-in allocates nothing.
 */
public class MemoryAllocator {

  public void delete() {
  }
}
