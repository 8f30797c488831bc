/*
 * A register exception that also carries the name of the register that was looked up, so a catcher
 * can report or act on it. Each constructor matches one of the parent's and stores the name as
 * given.
 */
package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Thrown when a named register cannot be found.
 * 
 */
public class RegisterNotFoundException extends RegisterException
{
  private final IRegisterName name;

  public RegisterNotFoundException(IFormattedMessage message, IRegisterName name)
  {
    super(message);
    this.name = name;
  }

  public RegisterNotFoundException(IFormattedMessage message, Throwable e, IRegisterName name)
  {
    super(message, e);
    this.name = name;
  }

  public RegisterNotFoundException(IMessage message, IRegisterName name)
  {
    super(message);
    this.name = name;
  }

  public RegisterNotFoundException(IMessage message, Throwable e, IRegisterName name)
  {
    super(message, e);
    this.name = name;
  }

  /**
   * Returns the name passed at construction, which may be null.
   */
  public IRegisterName getName()
  {
    return name;
  }
}
