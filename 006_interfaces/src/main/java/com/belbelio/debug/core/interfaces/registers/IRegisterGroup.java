package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * This interface represents a register group. Objects of this type can be obtained from objects supporting the {@link IRegisterSet} or
 * {@link IRegisterContext} interface via one of those interface's methods or obtained via one of this interface's methods from another
 * object of this type.
 */
public interface IRegisterGroup
{
  /**
   * Get the name of this register group.
   * 
   * @return The name.
   */
  public String getName();

  /**
   * Get the description of this register group.
   * 
   * @return The description.
   */
  public String getDescription();

  /**
   * Get the register in this group with the name requested.
   * 
   * @param name
   *          the name of the register.
   * @return a named register that is valid in this group
   * @throws DebugException
   * @throws RegisterNotFoundException
   */
  public IRegister findRegister(IRegisterName name) throws DebugException, RegisterNotFoundException;

  /**
   * Get the register in this group with the name requested.
   * 
   * @param name
   *          the name of the register.
   * @return a named register that is valid in this group or null
   */
  public IRegister findRegisterOrNull(IRegisterName name);

  /**
   * Get all the registers for this group.
   * 
   * @return list of registers
   * @throws DebugException
   */
  public Collection<IRegister> listRegisters() throws DebugException;

  /**
   * Add a register to this group.
   * <p>
   * @param register
   *          The {@link IRegister} to add
   * @throws DebugException
   *          on debugger specific errors
   * @throws RegisterException
   *          adding of the register was not allowed in this group
   */
  public void addRegister(IRegister register) throws DebugException, RegisterException;
  
  /**
   * Remove a register from this group
   * <p>
   * @param register
   *          The {@link IRegister} to remove
   * @throws DebugException
   *          on debugger specific errors
   * @throws RegisterException
   *          removing of the register was not allowed in this group
   */
  public void deleteRegister(IRegister register) throws DebugException, RegisterException;

  /**
   * Get the sub-register group of a registerGroup.
   * 
   * @param groupName
   *          the name of the group.
   * @return Register Group
   */
  public IRegisterGroup findRegisterGroup(String groupName) throws RegisterException;

  /**
   * Get the sub-register group of a registerGroup or return null
   * 
   * @param groupName
   *          the name of the group.
   * @return Register Group or null
   */
  public @Nullable IRegisterGroup findRegisterGroupOrNull(String groupName);

  /**
   * List the sub-register groups of a registerGroup.
   * 
   * @return Register Groups
   */
  public Collection<IRegisterGroup> listRegisterGroups();

  /**
   * Create a sub-register group of a registerGroup
   * 
   * @param moduleName
   *          the requested name of the group
   * @param details
   *          description of required group
   */
  public IRegisterGroup createRegisterGroup(String moduleName, String details) throws DebugException, RegisterException;
}
