package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * Register lookups scoped to one frame. findRegister reports a missing name by throwing
 * RegisterNotFoundException, while findRegisterOrNull returns null instead. Choose between them by
 * whether absence is an expected outcome.
 */
public interface IRegisterContext
{
  /**
   * Get the keys of all the register sets associated with this frame.
   * 
   * @return a list of register set keys defined in this frame.
   */
  public List<RegisterSetKey> getRegisterSetKeys();

  /**
   * Get all the register sets associated with this frame.
   * 
   * @return a list of register sets defined in this frame.
   */
  public List<IRegisterSet> listRegisterSets() throws RegisterException;

  /**
   * Find a register for this frame.
   * 
   * @param name
   *          the name of the register.
   * @return a named register that is valid in this frame
   */
  public IRegister findRegister(IRegisterName name) throws DebugException, RegisterNotFoundException;

  /**
   * Find a register for this frame. If the register does not exist, null is returned.
   * 
   * @param name
   *          the name of the register.
   * @return a named register that is valid in this frame, or null
   */
  public IRegister findRegisterOrNull(IRegisterName name);

  /**
   * Find a register group for this context.
   * 
   * @param groupName
   *          the name of the group
   * @return a named register group that is valid in this frame
   */
  public IRegisterGroup findRegisterGroup(String groupName) throws RegisterException;
}
