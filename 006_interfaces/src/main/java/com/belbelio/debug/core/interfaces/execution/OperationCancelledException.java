package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Exception thrown if an operation was cancelled. 
 */
@SuppressWarnings("serial")
public class OperationCancelledException  extends DebugException {

 /**
  * Constructor for the exception.
  */
 public OperationCancelledException() {
  // The no-argument forms always report the user-cancelled message. A caller needing a different
  // reason must pass an IMessage or IFormattedMessage.
  super(Messages.OPERATION_CANCELLED_BY_USER);
 }

 /**
  * Constructor for the exception.
  *
  * @param throwable
  */
 public OperationCancelledException(Throwable throwable)
 {
  // Keeps the underlying cause for its stack trace while still reporting a user cancel.
  super(Messages.OPERATION_CANCELLED_BY_USER, throwable); 
 }
 
 /**
  * @param message
  */
 public OperationCancelledException(IFormattedMessage message)
 {
  super(message); 
 }

 /**
  * @param message
  * @param throwable
  */
 public OperationCancelledException(IFormattedMessage message, Throwable throwable)
 {
  super(message, throwable); 
 }
 
 /**
  * @param message
  */
 public OperationCancelledException(IMessage message)
 {
  super(message); 
 }

 /**
  * @param message
  * @param throwable
  */
 public OperationCancelledException(IMessage message, Throwable throwable)
 {
  super(message, throwable); 
 }
}
