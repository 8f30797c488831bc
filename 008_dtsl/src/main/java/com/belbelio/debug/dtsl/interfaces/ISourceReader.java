/*
 * Reads trace data by position, either into a byte array with a count passed back through a long
 * array, or into ByteBuffers keyed by integer between two positions.
 */
package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

import java.nio.ByteBuffer;
import java.util.Map;

public interface ISourceReader
{
  long read(long startPosition, long length, byte[] buffer,long bytesRead[]) throws DTSLException;
  void read(Map<Integer, ByteBuffer> buffers, long startPosition, long endPosition) throws DTSLException;

  String getName();
}
