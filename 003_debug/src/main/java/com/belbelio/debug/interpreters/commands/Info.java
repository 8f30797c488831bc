package com.belbelio.debug.interpreters.commands;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.text.IFormattedMessage;

import java.text.MessageFormat;

/**
 * Object that contains a message, associated with
 * a severity (Info, Warning or Error).
 *
 */
public class Info implements ICommandMessage
{

    /**
     * Holds the severity of the message.
     */
    private ICommandMessage.Severity fType = ICommandMessage.Severity.INFO;

    /**
     * Holds the text of the message.
     */
    private IFormattedMessage fMessage;

    /**
     * Non-null if the message has been created
     * from an exception.
     */
    private DebugException fException;

    /**
     * Constructor
     *
     * @param type
     *          The severity with which the message is associated.
     * @param message
     *          The message text.
     */
    public Info(ICommandMessage.Severity type, IFormattedMessage message)
    {
        // fException stays null for messages not built from an exception.
        fType = type;
        fMessage = message;
    }

    /**
     * Constructor from an exception. The message is taken
     * from the formatted message of the exception.
     *
     * @param type
     *          The severity with which the message is associated.
     * @param exception
     *          The exception.
     */
    public Info(ICommandMessage.Severity type, DebugException exception)
    {
        fType = type;
        // The text comes from the exception. The exception is kept so callers can reach the cause
        // through getException.
        fMessage = exception.getFormattedMessage();
        fException = exception;
    }

    /**
     * Get the severity of this message.
     *
     * @return The severity of the message.
     */
    @Override
    public ICommandMessage.Severity getSeverity()
    {
        return fType;
    }

    /**
     * Get the text of this message.
     *
     * @return The message text.
     */
    @Override
    public IFormattedMessage getMessage()
    {
        return fMessage;
    }
    
    @Override
    public DebugException getException()
    {
    	return fException;
    }

    @Override
    public String toString()
    {
        // INFO messages get no prefix.
        String type = "";
        if (getSeverity() == ICommandMessage.Severity.WARNING)
        	type = "Warning: ";
        else if (getSeverity() == ICommandMessage.Severity.ERROR)
            type = "Error: ";
        
        // Both arguments are strings, so MessageFormat inserts them unformatted: the prefix
        // followed directly by the message text.
        return MessageFormat.format("{0}{1}", type, getMessage().toString());
    }
}
