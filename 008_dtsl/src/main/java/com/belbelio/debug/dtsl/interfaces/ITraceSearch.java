package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.Map;
import java.util.Set;

/**
 * Support is optional: check hasStreamIDSearch before findNextOccurrence, and hasPresenceMap
 * before getSourceDataPresence.
 */
public interface ITraceSearch
{

  /* This instruction is used to determine if this object supports find first by streamID */
  public boolean hasStreamIDSearch();

  /* find this first instance of an instruction given by streamIDs and start from start position */
  public long findNextOccurrence(Set<Integer> streamIDs, long startPosition, long endPosition) throws DTSLException;

  /* This instruction is used to determine if this object supports getting trace presence information */
  public boolean hasPresenceMap();

  /* get map of blocks for all sources */
  public Map<Integer, SizedBitSet> getSourceDataPresence(long startPosition, long endPosition, int blockSize) throws DTSLException;

  /* get a map of blocks for a given source */
  public Map<Integer, SizedBitSet> getSourceDataPresence(Set<Integer> streamIDs, long startPosition, long endPosition, int blockSize) throws DTSLException;

}
