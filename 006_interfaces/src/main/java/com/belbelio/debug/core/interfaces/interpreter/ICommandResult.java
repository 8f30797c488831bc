package com.belbelio.debug.core.interfaces.interpreter;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * The result of a command: its info, warning and error messages, in the order they were added.
 */
public interface ICommandResult
{
    /**
     * @return all messages, in order
     */
    List<ICommandMessage> getMessages();

    /**
     * @return the info messages
     */
    List<ICommandMessage> getInfos();

    /**
     * @return the warnings
     */
    List<ICommandMessage> getWarnings();

    /**
     * @return the errors
     */
    List<ICommandMessage> getErrors();

    /**
     * @return true if the result holds an error
     */
    boolean hasErrors();

    /**
     * @return true if the result holds a warning
     */
    boolean hasWarnings();

    /**
     * Adds an info message.
     *
     * @param message the message
     */
    void addInfo(IFormattedMessage message);

    /**
     * Adds a warning.
     *
     * @param message the message
     */
    void addWarning(IFormattedMessage message);

    /**
     * Adds a warning taken from an exception.
     *
     * @param ex the exception
     */
    void addWarning(DebugException ex);

    /**
     * Adds an error.
     *
     * @param ex the error
     */
    void addError(DebugException ex);

    /**
     * Appends the messages of another result, in order.
     *
     * @param other the other result
     */
    void addMessages(ICommandResult other);
}
