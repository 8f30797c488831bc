package com.belbelio.debug.core.interfaces.registers;

import javax.annotation.Nonnull;

/**
 * Interface representing a register name, this is passed in when looking up or using a register.
 * 
 */
@Nonnull
public interface IRegisterName extends Comparable<IRegisterName>
{
  /**
   * Return the name of this register.
   */
  String getName();
  
  /**
   * Return the canonical name of this register.
   */
  String getCanonicalName();
  
  /**
   * Return the index of this register (used for sorting)
   */
  int getIndex();
}
