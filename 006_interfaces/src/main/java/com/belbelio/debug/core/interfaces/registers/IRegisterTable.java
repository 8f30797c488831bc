package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Global register manager, this interface comprises the collection and control of RegisterSets and their providers.
 * 
 */
public interface IRegisterTable
{
  /**
   * Add a global register set.
   * 
   * @param key
   *          to add to define the register set with
   *
   * @exception DebugException
   * 
   */
  public IRegisterSet addRegisterSet(RegisterSetKey key) throws RegisterException, DebugException;

  /**
   * Remove a register set, this can be called when a previously added set is no longer needed.
   * 
   * @param registerSet
   *          to remove
   * @throws DebugException
   * @throws RegisterException
   */
  public void deleteRegisterSet(IRegisterSet registerSet) throws RegisterException, DebugException;

  /**
   * Get a global register set.
   * 
   * @param key
   *          to get the register set with
   * 
   */
  public IRegisterSet getRegisterSet(RegisterSetKey key) throws RegisterException;

  /**
   * List all of the global register sets
   */
  public Collection<IRegisterSet> listRegisterSets();

  /**
   * Get the keys of the global register sets.
   *
   * @return the global keys.
   */
  public Set<RegisterSetKey> listRegisterSetKeys();

  /**
   * Add a globally defined register provider.
   * 
   * @param provider
   * @throws DebugException
   */
  public void registerRegisterProvider(IRegisterProvider provider) throws DebugException;

  /**
   * Get the key for the default register set for an execution context. This may not be the only register set provided for a particular
   * context.
   * 
   * @param context
   *          the context to get the default register set for.
   * @return the register set key.
   */
  public RegisterSetKey getDefaultRegisterSetKey(IExecutionContext context);

  /**
   * Set the default register set.
   * 
   * @param defaultKey
   *          of the default register set.
   */
  public void setDefaultRegisterSetKey(RegisterSetKey defaultKey);

  /**
   * Get the register for these sets requested.
   * 
   * @param keys
   *          register set keys to search
   * @param name
   *          the name of the register.
   * @return a named register that is valid in this group
   * @throws DebugException
   * @throws RegisterNotFoundException
   */
  public IRegister findRegister(List<RegisterSetKey> keys, IRegisterName name) throws DebugException, RegisterNotFoundException;

  /**
   * Get the register for these sets requested.
   * 
   * @param keys
   *          register set keys to search
   * @param name
   *          the name of the register.
   * @return a named register that is valid in this group, or null
   */
  public IRegister findRegisterOrNull(List<RegisterSetKey> keys, IRegisterName name);

  /**
   * Get the register group, for these sets requested, with the name requested.
   * 
   * @param keys
   *          register set keys to search
   * @param groupName
   *          of the group
   * @return a named register group that is valid
   */
  public IRegisterGroup findRegisterGroup(List<RegisterSetKey> keys, String groupName) throws RegisterException;
}
