package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Interface describing a contributor of registers to a register table.
 *
 */
public interface IRegisterProvider
{
  /**
   * Contributes this provider's registers to the existing register table.
   * 
   */
  public IRegisterTable registerRegisters(IRegisterTable existing) throws DebugException, RegisterException;
}
