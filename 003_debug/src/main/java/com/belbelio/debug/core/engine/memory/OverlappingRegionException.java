package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Exception thrown when an attempt is made to add an overlapping region to a memory map.
 */
public class OverlappingRegionException extends MemoryException
{
  /**
   * Keeps the underlying cause, as MemoryMap.insert does when the tree reports an overlapping
   * interval.
   */
  public OverlappingRegionException(IFormattedMessage message, Throwable cause)
  {
    super(message, cause);
  }

  public OverlappingRegionException(IFormattedMessage message)
  {
    super(message);
  }

  public OverlappingRegionException(IMessage message, Throwable cause)
  {
    super(message, cause);
  }

  public OverlappingRegionException(IMessage message)
  {
    super(message);
  }
}
