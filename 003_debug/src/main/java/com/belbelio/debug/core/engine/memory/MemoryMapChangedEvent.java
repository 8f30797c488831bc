/*
 * Carries only its connection; MemoryManager sends it after map changes, and toString prints the
 * bare class name.
 */
package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

public class MemoryMapChangedEvent extends AbstractEvent
{
  public MemoryMapChangedEvent(IConnection connection)
  {
    super(connection);
  }

  @Override
  public String toString()
  {
    return this.getClass().getSimpleName();
  }
}
