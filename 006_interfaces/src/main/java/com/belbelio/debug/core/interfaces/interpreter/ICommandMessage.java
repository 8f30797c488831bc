package com.belbelio.debug.core.interfaces.interpreter;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;

/**
 * A message of a command result, with its severity.
 */
public interface ICommandMessage
{
    /**
     * Severity of a command message.
     */
    enum Severity
    {
        INFO,
        WARNING,
        ERROR
    }

    /**
     * @return the severity of the message
     */
    Severity getSeverity();

    /**
     * @return the message text
     */
    IFormattedMessage getMessage();

    /**
     * @return the exception the message was made from, or null
     */
    DebugException getException();
}
