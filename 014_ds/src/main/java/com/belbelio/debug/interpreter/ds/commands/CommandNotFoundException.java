/*
 * Signals that a command name did not resolve, and carries that name apart from the message so
 * callers can rebuild it. AbstractParentCommand catches it, prepends its own name (turning "foo"
 * under "info" into "info foo"), and rethrows with a new message. The four constructors cover
 * formatted or plain messages, with or without a cause.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class CommandNotFoundException extends DSException
{
    private static final long serialVersionUID = 1481049076816672339L;
    private final String unFoundCommand;
    public CommandNotFoundException(IFormattedMessage message, final String unFoundCommand)
    {
        super(message);
        this.unFoundCommand = unFoundCommand;
    }


    public CommandNotFoundException(IMessage message, final String unFoundCommand)
    {
        super(message);
        this.unFoundCommand = unFoundCommand;
    }


    public CommandNotFoundException(IFormattedMessage message, Throwable cause, final String unFoundCommand)
    {
        super(message, cause);
        this.unFoundCommand = unFoundCommand;
    }


    public CommandNotFoundException(IMessage message, Throwable cause, final String unFoundCommand)
    {
        super(message, cause);
        this.unFoundCommand = unFoundCommand;
    }

    public String getUnfoundCommand()
    {
        return unFoundCommand;
    }

}
