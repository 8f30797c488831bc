package com.belbelio.debug.icodec.swig;

/**
 * Stand-in for the native assembler library's default memory allocator.
 */
public class StandardMemoryAllocator extends MemoryAllocator {
}
