/*
 * Bytes read from target memory, paired with the byte order they use.
 */
package com.belbelio.debug.osext;

public interface IMemoryBlock {

  byte[] getBytes();

  ByteOrder getByteOrder();
}
