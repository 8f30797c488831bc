package com.belbelio.shell;

/**
 * A shell command could not be run to its end.
 */
public class ShellException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ShellException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
