/*
 * Reports failures in register access, built from a formatted or plain message with an optional
 * cause, each passed unchanged to TargetException.
 */
package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Exceptions that arise from registers access are represented by this exception.
 * 
 */
public class RegisterException extends TargetException
{
  public RegisterException(IFormattedMessage message)
  {
    super(message);
  }

  public RegisterException(IFormattedMessage message, Throwable e)
  {
    super(message, e);
  }

  public RegisterException(IMessage message)
  {
    super(message);
  }

  public RegisterException(IMessage message, Throwable e)
  {
    super(message, e);
  }
}
