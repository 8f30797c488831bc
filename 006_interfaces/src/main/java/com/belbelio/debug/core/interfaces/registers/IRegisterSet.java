package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A set of registers identified by a {@link RegisterSetKey}, organised under a root register group.
 *
 */
public interface IRegisterSet
{
  /**
   * Get the key for the register set.
   * 
   * @return the register set key.
   */
  public RegisterSetKey getKey();

  /**
   * Get the root group for this register set.
   * 
   * @return the root group for this set.
   */
  public IRegisterGroup getRootRegisterGroup();

  /**
   * Get a group for this register set.
   * 
   * @param name
   *          of the group
   * @return the named group in this set.
   */
  public IRegisterGroup findRegisterGroup(String name) throws RegisterException;

  /**
   * Get the register for this register set with the name requested.
   * 
   * @param name
   *          the name of the register.
   * @return a named register that is valid in this group
   * @throws DebugException
   * @throws RegisterNotFoundException
   */
  public IRegister findRegister(IRegisterName name) throws DebugException, RegisterNotFoundException;

  /**
   * Get the register for this register set with the name requested, or Null if not available.
   * 
   * @param name
   *          the name of the register.
   * @return a named register that is valid in this group or null
   */
  public IRegister findRegisterOrNull(IRegisterName name);
}
